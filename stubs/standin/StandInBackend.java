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

    public static StandInBackend start(Context context) throws IOException, PackageManager.NameNotFoundException {
        int port = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getInt("backend_port");
        return new StandInBackend(port);
    }

    private StandInBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/glog/", this::glogUpload);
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
     * GLog uploads (/glog/upload, /glog/error/APPID, /glog/anr/APPID): a POSTed JSON array of
     * record objects is kept; anything else is refused.
     */
    private void glogUpload(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        try {
            JSONArray records = new JSONArray(body);
            for (int i = 0; i < records.length(); i++) {
                records.getJSONObject(i);
            }
        } catch (JSONException e) {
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
}
