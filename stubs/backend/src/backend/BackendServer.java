// Backend stand-in: a small HTTP server that replaces the app's PHP backend (`/android/*.php`), which
// we don't have. JDK HTTP server plus Gson; data lives in memory, seeded at start from the JSON files
// in stubs/backend/seed/ (one file per table). Each endpoint does the real work from what the app
// sends. Mail is not sent: codes are printed on the console. Uploaded files are kept in memory and
// served back under /android/uploads/.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class BackendServer {
    /** One endpoint: returns a JsonElement (sent as JSON) or a String (sent as HTML). */
    public interface Endpoint {
        Object handle(Request request) throws Exception;
    }

    private static final Gson GSON = new Gson();

    private final HttpServer http;
    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    public final Store store;
    final Path seed;

    private BackendServer(int port, Path seed) throws IOException {
        this.seed = seed;
        store = new Store(seed);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/android/", this::serve);
        AccountsApi.register(this);
        ProfileApi.register(this);
        ClinicsApi.register(this);
        BookingApi.register(this);
        CardsApi.register(this);
        BillingApi.register(this);
        MessagesApi.register(this);
    }

    /** Starts on the given port (0 for a free one) with the seed files of the given folder. */
    public static BackendServer start(int port, Path seed) throws IOException {
        BackendServer server = new BackendServer(port, seed);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer server = start(port, Path.of("stubs/backend/seed"));
        System.out.println("Backend stand-in listening on " + server.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/android/";
    }

    public void stop() {
        http.stop(0);
    }

    /** A reply with the success flag (1 or 0) and message that most callers read. */
    public static JsonObject reply(int success, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", success);
        if (message != null) reply.addProperty("message", message);
        return reply;
    }

    /** The same, for callers that read success as JSON true or false. */
    public static JsonObject reply(boolean success, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", success);
        if (message != null) reply.addProperty("message", message);
        return reply;
    }

    /** Registers the handler of one endpoint file, such as "login.php". */
    public void on(String file, Endpoint endpoint) {
        endpoints.put(file, endpoint);
    }

    /** Keeps an uploaded file and returns the absolute URL that serves it back. */
    public String saveUpload(String fileName, String type, byte[] content) {
        String key = uploads.size() + 1 + "/" + URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
        uploads.put(key, new Upload(type, content));
        return baseUrl() + "uploads/" + key;
    }

    /** The bytes kept for an upload URL, or null. */
    public byte[] upload(String url) {
        Upload upload = uploads.get(url.substring(url.indexOf("/uploads/") + "/uploads/".length()));
        return upload == null ? null : upload.content;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath().substring("/android/".length());
        try {
            if (path.startsWith("uploads/")) {
                Upload upload = uploads.get(path.substring("uploads/".length()));
                if (upload == null) {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, upload.type, upload.content);
                }
                return;
            }
            Endpoint endpoint = endpoints.get(path);
            if (endpoint == null) {
                send(exchange, 404, "text/plain", ("No endpoint " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Object reply = endpoint.handle(new Request(exchange));
            if (reply instanceof JsonElement) {
                send(exchange, 200, "application/json; charset=utf-8",
                        GSON.toJson((JsonElement) reply).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "text/html; charset=utf-8", String.valueOf(reply).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static final class Upload {
        final String type;
        final byte[] content;

        Upload(String type, byte[] content) {
            this.type = type;
            this.content = content;
        }
    }
}
