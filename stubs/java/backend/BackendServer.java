// Stand-in for the plug-in's back end (the real one can't be had here): a small HTTP server on the
// JDK's com.sun.net.httpserver that does the protocol's work in memory. It makes and keeps an app
// viewer per app and install, records sessions, keeps push settings and forgets unregistered
// viewers. Start it in-process with start(port), or from main (port 18080 unless one is given).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BackendServer {
    private final HttpServer server;
    /** "appId/uniqueId" -> app viewer id */
    private final Map<String, String> viewers = new HashMap<>();
    private final Map<String, Map<String, String>> conversions = new HashMap<>();
    private final List<Map<String, String>> sessions = new ArrayList<>();
    private final Map<String, Map<String, String>> pushSettings = new HashMap<>();

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        start(port);
        System.out.println("Back-end stand-in listening on http://127.0.0.1:" + port + "/");
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized int getViewerCount() {
        return viewers.size();
    }

    /** Each session's X-User-Id and X-App-Id headers with its body's fields. */
    public synchronized List<Map<String, String>> getSessions() {
        return new ArrayList<>(sessions);
    }

    /** Push settings (token, channel, enabled, country) by app viewer id. */
    public synchronized Map<String, Map<String, String>> getPushSettings() {
        return new HashMap<>(pushSettings);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String[] answer;
        try (InputStream in = exchange.getRequestBody()) {
            answer = answer(method, path, exchange, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        int status = Integer.parseInt(answer[0]);
        byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        System.out.println(method + " " + path + " " + status);
    }

    private synchronized String[] answer(String method, String path, HttpExchange exchange, String bodyText) {
        if (!List.of("/v2/conversion", "/v2/session", "/v1/push", "/v1/Unregister").contains(path)) {
            return error(404, "unknown path");
        }
        if (!"POST".equals(method)) return error(405, "POST only");
        Map<String, String> params = new HashMap<>();
        try {
            JSONObject json = new JSONObject(bodyText);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, json.optString(key));
            }
        } catch (JSONException e) {
            return error(400, "body is not JSON");
        }
        String appId = exchange.getRequestHeaders().getFirst("X-App-Id");
        if (appId == null) return error(400, "X-App-Id is missing");
        String viewer = exchange.getRequestHeaders().getFirst("X-App-Viewer-Id");

        switch (path) {
            case "/v2/conversion":
                String install = appId + "/" + exchange.getRequestHeaders().getFirst("X-Unique-Id");
                String appViewerId = viewers.computeIfAbsent(install, k -> UUID.randomUUID().toString());
                conversions.put(appViewerId, params);
                return new String[] {"200", "{\"appViewerId\":" + JSONObject.quote(appViewerId) + "}"};
            case "/v2/session":
                params.put("X-App-Id", appId);
                params.put("X-User-Id", exchange.getRequestHeaders().getFirst("X-User-Id"));
                sessions.add(params);
                return new String[] {"200", "{}"};
            case "/v1/push":
                if (!viewers.containsValue(viewer)) return error(404, "unknown app viewer");
                pushSettings.put(viewer, params);
                return new String[] {"200", "{}"};
            default:
                if (!viewers.containsValue(viewer)) return error(404, "unknown app viewer");
                viewers.values().remove(viewer);
                conversions.remove(viewer);
                pushSettings.remove(viewer);
                return new String[] {"200", "{}"};
        }
    }

    private static String[] error(int status, String message) {
        return new String[] {String.valueOf(status), "{\"error\":" + JSONObject.quote(message) + "}"};
    }
}
