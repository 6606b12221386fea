package pushplatform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import network.EndpointProvider;

/**
 * A stand-in for the push platform's servers, not the real thing: one HTTP server on 127.0.0.1
 * answering the paths of the endpoints network.ProductionEndpoints names (device, session, session
 * end, tracking id, events, analytics, interstitial content, geo, config). It keeps every request
 * it receives, and answers from what it was given: the interstitial content and the configuration
 * it serves are what was last PUT for that app key (PUT /interstitial-content/KEY,
 * PUT /config/KEY). {@link #endpoints()} points the SDK at it.
 */
public class PushPlatformServer {

    /** One request as received: method, path, query and body (a form's payload field decoded). */
    public static final class Received {
        public final String method;
        public final String path;
        public final String query;
        public final String body;

        Received(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + " " + body;
        }
    }

    private final HttpServer server;
    private final List<Received> received = new ArrayList<>();
    private final Map<String, String> interstitials = new ConcurrentHashMap<>();
    private final Map<String, String> configs = new ConcurrentHashMap<>();

    /**
     * Binds 127.0.0.1 on the given port (0 for any free port).
     *
     * @param port the port
     * @throws IOException when the port cannot be bound
     */
    public PushPlatformServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts answering. */
    public PushPlatformServer start() {
        server.start();
        return this;
    }

    /** Stops the server. */
    public void stop() {
        server.stop(0);
    }

    /** The base URL, such as http://127.0.0.1:PORT. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The requests received on a path so far, oldest first. */
    public synchronized List<Received> received(String path) {
        List<Received> list = new ArrayList<>();
        for (Received request : received) {
            if (request.path.equals(path)) {
                list.add(request);
            }
        }
        return list;
    }

    /** The SDK's endpoints on this server. */
    public EndpointProvider endpoints() {
        final String base = baseUrl();
        return new EndpointProvider() {
            @Override public String getAnalyticsUrl() { return base + "/message/analytics"; }
            @Override public String getInterstitialUrl() { return base + "/interstitial-content"; }
            @Override public String getGeoUrl() { return base + "/geo-content"; }
            @Override public String getSessionEndUrl() { return base + "/0.8/session/end"; }
            @Override public String getSessionUrl() { return base + "/0.8/session"; }
            @Override public String getConfigUrl() { return base + "/config"; }
            @Override public String getTrackingIdUrl() { return base + "/0.8/session/tracking_id"; }
            @Override public String getRegisterEventUrl() { return base + "/0.8/register_app_event"; }
            @Override public String getGeoConfigUrl() { return base + "/geoconfig"; }
            @Override public String getDeviceUrl() { return base + "/v1/device"; }
        };
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded") && body.startsWith("payload=")) {
            body = URLDecoder.decode(body.substring("payload=".length()), StandardCharsets.UTF_8);
        }
        synchronized (this) {
            received.add(new Received(method, path, exchange.getRequestURI().getQuery(), body));
        }
        String[] parts = path.split("/");
        int code = 200;
        String answer;
        if (path.startsWith("/interstitial-content/") && parts.length > 2) {
            if (method.equals("PUT")) {
                interstitials.put(parts[2], body);
                answer = "{\"stored\":true}";
            } else {
                answer = interstitials.get(parts[2]);
            }
        } else if (path.startsWith("/config/") && parts.length > 2) {
            if (method.equals("PUT")) {
                configs.put(parts[2], body);
                answer = "{\"stored\":true}";
            } else {
                answer = configs.getOrDefault(parts[2], "{}");
            }
        } else if (path.equals("/message/analytics")) {
            answer = "{\"received\":" + received(path).size() + "}";
        } else if (path.equals("/v1/device") || path.startsWith("/0.8/") || path.startsWith("/geo")) {
            answer = "{\"status\":\"ok\"}";
        } else {
            answer = null;
        }
        if (answer == null) {
            code = 404;
            answer = "{\"error\":\"not found\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Starts the server on the port given as the first argument (default 8091) until killed.
     *
     * @param args the port
     * @throws IOException when the port cannot be bound
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        PushPlatformServer server = new PushPlatformServer(port).start();
        System.out.println("Push platform stand-in on " + server.baseUrl());
    }
}
