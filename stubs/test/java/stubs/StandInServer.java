/*
 * Runs a JDK HttpServer on a free loopback port; handle picks each reply by path suffix, parses
 * URL-encoded or multipart bodies, and answers 200 with a JSON envelope, or 404 for any path it
 * does not know.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the SDK's server (a sign-in and licence service, not rebuilt), on 127.0.0.1. It
 * answers in the reply envelope (code, data, msg): RegisterUser registers an other_id once,
 * ValidateUser lets registered users in, Version names the SDK version it accepts, UploadRecord
 * keeps the uploaded file, and ValidateSdk, the app-key licence check, always refuses. While
 * silent it answers nothing but HTTP 503. shared() starts one per JVM and sets the osdk.server
 * setting to it.
 */
public final class StandInServer {
    private static StandInServer shared;

    /** other_id to user id. */
    public final Map<String, String> users = new ConcurrentHashMap<String, String>();
    /** Each upload's form fields, with the file's size under "file". */
    public final List<Map<String, String>> uploads = new CopyOnWriteArrayList<Map<String, String>>();
    public volatile boolean silent;
    public final String base;

    public static synchronized StandInServer shared() throws Exception {
        if (shared == null) {
            shared = new StandInServer();
            System.setProperty("osdk.server", shared.base);
        }
        return shared;
    }

    private StandInServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/ecg";
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        String reply;
        if (silent) {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            return;
        }
        if (path.startsWith("/ecg/up/") && path.contains("/UploadRecord/")) {
            Map<String, String> fields = multipart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            uploads.add(fields);
            reply = fields.containsKey("file") ? "{\"code\":\"200\"}" : "{\"code\":\"0\",\"msg\":\"no file\"}";
        } else {
            Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
            if (path.endsWith("/Version/")) {
                reply = "{\"code\":\"200\",\"data\":{\"version\":\"1.3.0\"}}";
            } else if (path.endsWith("/RegisterUser/")) {
                String id = form.get("other_id");
                if (id == null || form.get("name") == null || form.get("full_name") == null) {
                    reply = "{\"code\":\"0\",\"msg\":\"missing fields\"}";
                } else if (users.putIfAbsent(id, String.valueOf(1001 + users.size())) != null) {
                    reply = "{\"code\":\"SDK_6\",\"msg\":\"user exists\"}";
                } else {
                    reply = "{\"code\":\"200\",\"data\":{\"user_id\":\"" + users.get(id) + "\"}}";
                }
            } else if (path.endsWith("/ValidateUser/")) {
                String id = String.valueOf(form.get("other_id"));
                reply = users.get(id) == null ? "{\"code\":\"SDK_6\",\"msg\":\"no user\"}"
                        : "{\"code\":\"200\",\"data\":{\"User_ID\":\"" + users.get(id) + "\",\"User_Accont\":\"" + id + "\"}}";
            } else if (path.endsWith("/ValidateSdk/")) {
                reply = "{\"code\":\"0\",\"msg\":\"app key refused\"}";
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, out.length);
        OutputStream stream = exchange.getResponseBody();
        stream.write(out);
        stream.close();
    }

    private static Map<String, String> form(String text) throws java.io.IOException {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private static Map<String, String> multipart(String contentType, byte[] body) {
        Map<String, String> fields = new HashMap<String, String>();
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (split < 0 || name < 0) {
                continue;
            }
            String key = part.substring(name + 6, part.indexOf('"', name + 6));
            String value = part.substring(split + 4, part.length() - 2);
            fields.put(key, part.substring(0, split).contains("filename=") ? String.valueOf(value.length()) : value);
        }
        return fields;
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
