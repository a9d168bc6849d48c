/*
 * Stand-in backend: one small HTTP server on 127.0.0.1, at the port of the manifest meta-data
 * "backend_port", in place of the servers the SDK parts talk to (absent here). It keeps what is
 * posted and checks it; tests and the start example run it in-process.
 */
package standin;

import android.content.Context;
import android.content.pm.PackageManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInBackend {
    private final HttpServer server;
    private final Map<String, List<String>> posted = new ConcurrentHashMap<>();
    private final Map<String, String> files = new ConcurrentHashMap<>();

    /**
     * What an endpoint checks in a body; an exception refuses it.
     */
    private interface Check {
        void check(String body) throws Exception;
    }

    public static StandInBackend start(Context context) throws IOException, PackageManager.NameNotFoundException {
        int port = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getInt("backend_port");
        return new StandInBackend(port);
    }

    private StandInBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // GLog uploads (/glog/upload, /glog/error/APPID, /glog/anr/APPID): a JSON array of records.
        server.createContext("/glog/", exchange -> keep(exchange, body -> {
            JSONArray records = new JSONArray(body);
            for (int i = 0; i < records.length(); i++) {
                records.getJSONObject(i);
            }
        }));
        // Data submit: one JSON object record with its data code.
        server.createContext("/datasubmit", exchange -> keep(exchange, body -> new JSONObject(body).getString("code")));
        // Crash reports: "key: value" header lines from "type: " on, a blank line, the content.
        server.createContext("/crashreport", exchange -> keep(exchange, body -> {
            if (!body.startsWith("type: ") || !body.contains("\n\n")) {
                throw new IllegalArgumentException("not a crash report");
            }
        }));
        server.createContext("/files/", this::serveFile);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The bodies accepted at the path, oldest first.
     */
    public List<String> posted(String path) {
        return new ArrayList<>(posted.getOrDefault(path, List.of()));
    }

    /**
     * Serves content at /files/NAME to GET, such as a cloud config file.
     */
    public void putFile(String name, String content) {
        files.put("/files/" + name, content);
    }

    /**
     * A POSTed body that passes the check is kept under its path; anything else is refused.
     */
    private void keep(HttpExchange exchange, Check check) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        try {
            check.check(body);
        } catch (Exception e) {
            status = 400;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        }
        if (status == 200) {
            posted.computeIfAbsent(exchange.getRequestURI().getPath(), k -> new CopyOnWriteArrayList<>()).add(body);
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String content = files.get(exchange.getRequestURI().getPath());
        if (content == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }
}
