/*
 * Stand-in backend: one small HTTP server on 127.0.0.1, at the port of the manifest meta-data
 * "backend_port", in place of the servers the SDK parts talk to (absent here). It keeps what is
 * posted and checks it; tests and the start example run it in-process.
 */
package standin;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.tellanix.glog.util.Utils;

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
    /** Push: registrations by device id, then app id; queued messages with their targets. */
    private final Map<String, Map<String, JSONObject>> pushDevices = new ConcurrentHashMap<>();
    private final List<PushMessage> pushMessages = new CopyOnWriteArrayList<>();
    /** Accounts: issued codes by phone, activation codes, users by id, third-party logins. */
    private final Map<String, String> issuedCodes = new ConcurrentHashMap<>();
    private final List<String> activationCodes = new CopyOnWriteArrayList<>();
    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    private final Map<String, String> thirdPartyUsers = new ConcurrentHashMap<>();
    private volatile boolean activationRequired;
    private volatile JSONObject release;
    private volatile byte[] releaseApk;

    /**
     * What an endpoint checks in a body; an exception refuses it.
     */
    private interface Check {
        void check(String body) throws Exception;
    }

    public static StandInBackend start(Context context) throws IOException {
        return new StandInBackend(Utils.getMetaData(context).getInt("backend_port"));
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
        server.createContext("/upgrade/", this::serveRelease);
        server.createContext("/push/", this::pushServer);
        server.createContext("/account/", this::accountServer);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void record(String path, String body) {
        posted.computeIfAbsent(path, k -> new CopyOnWriteArrayList<>()).add(body);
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
     * The operator's switch: accounts that log in from now on need activation.
     */
    public void setActivationRequired(boolean required) {
        activationRequired = required;
    }

    /**
     * The operator gives out an activation code; each one activates one account.
     */
    public void addActivationCode(String code) {
        activationCodes.add(code);
    }

    /**
     * The code last sent to the phone, as the text message carried it; null when none is open.
     */
    public String issuedCode(String phone) {
        return issuedCodes.get(phone);
    }

    /**
     * The account server: /account/third_login logs a third-party token in as a user of its own;
     * /account/send_code issues a code to a phone; /account/bind_phone and /account/change_phone
     * set the user's phone with the code issued to it; /account/activate uses up an activation
     * code. Each answers {"code", "msg", "data"}.
     */
    private void accountServer(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            String requestBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = new JSONObject(requestBody);
            String path = exchange.getRequestURI().getPath();
            record(path, requestBody);
            int code = 0;
            String msg = "成功";
            JSONObject user = users.get(request.optString("user_id"));
            if (path.equals("/account/third_login")) {
                String userId = thirdPartyUsers.computeIfAbsent(request.getString("type") + ":" + request.getString("token"), k -> "u" + (10000 + thirdPartyUsers.size()));
                user = users.computeIfAbsent(userId, k -> new JSONObject());
                if (!user.has("user_id")) {
                    user.put("user_id", userId).put("bind_phone", "").put("need_activate", activationRequired);
                }
                answer.put("data", new JSONObject(user.toString()).put("refuse_days", 7).put("skip_bind", 1));
            } else if (path.equals("/account/send_code")) {
                String issued = String.format("%06d", new java.util.Random().nextInt(1_000_000));
                issuedCodes.put(request.getString("phone"), issued);
                System.out.println("[account server] " + (request.optBoolean("voice") ? "voice call" : "SMS") + " to " + request.getString("phone") + ": 验证码 " + issued);
            } else if (path.equals("/account/bind_phone") || path.equals("/account/change_phone")) {
                String phone = request.getString("phone");
                if (user == null || !request.getString("code").equals(issuedCodes.get(phone))) {
                    code = 1001;
                    msg = "验证码错误";
                } else {
                    issuedCodes.remove(phone);
                    user.put("bind_phone", phone);
                }
            } else if (path.equals("/account/activate")) {
                if (user == null || !activationCodes.remove(request.getString("code"))) {
                    code = 1002;
                    msg = "激活码无效";
                } else {
                    user.put("need_activate", false);
                }
            } else {
                code = 404;
                msg = "no such call";
            }
            answer.put("code", code).put("msg", msg);
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        send(exchange, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static class PushMessage {
        JSONObject message;
        String alias;
        String tag;
        final List<String> deliveredTo = new CopyOnWriteArrayList<>();
    }

    /**
     * The operator's send: queues the message (a JSON object with "msg_id", "type", "title",
     * "content", "extra", "builder_id") for every device that registers the app, or only those
     * registered with the alias or the tag when one is given.
     */
    public void queuePushMessage(String appId, String alias, String tag, JSONObject message) throws JSONException {
        PushMessage queued = new PushMessage();
        queued.message = new JSONObject(message.toString()).put("app_id", appId);
        queued.alias = alias;
        queued.tag = tag;
        pushMessages.add(queued);
    }

    /**
     * The push server: /push/register keeps a device's registration of an app (its alias and
     * tags); /push/poll answers a device with the messages for its apps not yet delivered to it.
     */
    private void pushServer(HttpExchange exchange) throws IOException {
        byte[] body = null;
        try {
            String requestBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = new JSONObject(requestBody);
            record(exchange.getRequestURI().getPath(), requestBody);
            String deviceId = request.getString("device_id");
            Map<String, JSONObject> apps = pushDevices.computeIfAbsent(deviceId, k -> new ConcurrentHashMap<>());
            if (exchange.getRequestURI().getPath().equals("/push/register")) {
                apps.put(request.getString("app_id"), request);
                body = "{}".getBytes(StandardCharsets.UTF_8);
            } else if (exchange.getRequestURI().getPath().equals("/push/poll")) {
                JSONArray messages = new JSONArray();
                for (PushMessage queued : pushMessages) {
                    JSONObject registration = apps.get(queued.message.getString("app_id"));
                    if (registration != null && !queued.deliveredTo.contains(deviceId)
                            && (queued.alias == null || queued.alias.equals(registration.optString("alias")))
                            && (queued.tag == null || registration.getJSONArray("tags").toString().contains(JSONObject.quote(queued.tag)))) {
                        queued.deliveredTo.add(deviceId);
                        messages.put(queued.message);
                    }
                }
                body = messages.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        send(exchange, body);
    }

    /**
     * Publishes the app's newest release: /upgrade/version answers its version, /upgrade/app.apk
     * serves the apk.
     */
    public void publishRelease(int versionCode, String versionName, byte[] apk) throws JSONException {
        release = new JSONObject().put("versionCode", versionCode).put("versionName", versionName);
        releaseApk = apk;
    }

    private void serveRelease(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        try {
            if (release != null && path.equals("/upgrade/version")) {
                String apkUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/upgrade/app.apk";
                body = new JSONObject(release.toString()).put("apkUrl", apkUrl).toString().getBytes(StandardCharsets.UTF_8);
            } else if (release != null && path.equals("/upgrade/app.apk")) {
                body = releaseApk;
            }
        } catch (JSONException e) {
            body = null;
        }
        send(exchange, body);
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
            record(exchange.getRequestURI().getPath(), body);
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String content = files.get(exchange.getRequestURI().getPath());
        send(exchange, content == null ? null : content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 200 with the body, or 404 without one.
     */
    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
