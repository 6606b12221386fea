package site;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A stand-in for the casino site's backend, NOT the real site: a small plain-HTTP server on
 * 127.0.0.1 that answers the app's native form endpoint ({@code native/?nativeApp=true} with
 * request=geoLicense, geocheck and getSessionTime) and the JSON endpoints {@code common/endpoint/},
 * {@code api/v2/account/reality-check/ack/} and {@code api/tax-events/mobile/lock-win} from what it
 * receives and from the state it keeps per session (sid). Tests change that state through
 * {@link #session(String)}; a running server takes the same changes at {@code POST /stub/session}
 * (form: sid plus any {@link Session} field, e.g. {@code sid=abc&errorCode=101}).
 * Start: {@code java site.SiteBackendServer [port] [geolocation vendor URL]}.
 */
public class SiteBackendServer {

    /** The state the stand-in keeps for one session; every field may be changed to drive a flow. */
    public static class Session {
        /** When the session began (log-in), ms. */
        public long startedAt = System.currentTimeMillis();
        /** A backend error code answered to every request of the session (0 = none). */
        public int errorCode;
        /** Where an error sends the page; null = the site's error page for the code. */
        public String redirectUrl;
        /** Licences still to hand out expired before good ones; licence requests answered. */
        public int expiredLicences;
        public int licences;
        /** How long the site takes to answer a licence request, ms. */
        public long licenceDelay;
        /** The HTTP status geochecks fail with (200 = answer them). */
        public int geocheckStatus = 200;
        /** Geocheck: seconds the location stays valid, and the seconds to check before that. */
        public long nextCheckTimeToLive = 600;
        public int buffer = 30;
        /** Reality check due at this time (ms); the acknowledgement moves it an hour on. */
        public long nextRealityCheck = System.currentTimeMillis() + 3600000L;
        /** Losses reported by the reality check. */
        public double losses;
        /** IP change: action 0 none, 1 terminate, 3 re-geolocate; its message. */
        public boolean ipChanged;
        public int ipAction;
        public String ipMessage;
        /** A tax event: locked (the page must open url) or a lock-win notification to acknowledge. */
        public boolean taxLocked;
        public boolean winNotify;
        public String taxMessage;
        public String taxButton;
        public String taxUrl;
        public long taxDelay;
        /** Geochecks received and lock-win acknowledgements received. */
        public int geochecks;
        public int winAcks;
    }

    private static final String SID_COOKIE = "LG_AP_SID";
    private static final String CSRF_COOKIE = "csrftoken";

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private volatile String vendorUrl;
    /** Where play is permitted: min latitude, max latitude, min longitude, max longitude. */
    private volatile double[] area = {38.9, 41.4, -75.6, -73.9};

    /**
     * Binds 127.0.0.1:port (0 = any free port) and starts serving.
     *
     * @param vendorUrl the geolocation vendor stand-in's base URL (ending in "/"), whose account
     *                  site-akey takes the tokens the licences carry
     */
    public SiteBackendServer(int port, String vendorUrl) throws IOException {
        this.vendorUrl = vendorUrl;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/native/", ex -> handle(ex, this::nativeRequest));
        server.createContext("/common/endpoint/", ex -> handle(ex, this::sessionStatus));
        server.createContext("/api/v2/account/reality-check/ack/", ex -> handle(ex, this::realityCheckAck));
        server.createContext("/api/tax-events/mobile/lock-win", ex -> handle(ex, this::lockWin));
        server.createContext("/stub/session", ex -> handle(ex, this::admin));
        server.start();
    }

    /** The site's base URL, ending in "/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The state of session sid, made on first use. */
    public Session session(String sid) {
        return sessions.computeIfAbsent(sid, k -> new Session());
    }

    /** Sets the area where play is permitted (min/max latitude, min/max longitude). */
    public void setArea(double minLat, double maxLat, double minLon, double maxLon) {
        area = new double[] {minLat, maxLat, minLon, maxLon};
    }

    public void stop() {
        server.stop(0);
    }

    /** Starts the stand-in: args [port, default 8480] [geolocation vendor URL, default http://127.0.0.1:8481/]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8480;
        String vendor = args.length > 1 ? args[1] : "http://127.0.0.1:8481/";
        System.out.println("Site backend stand-in at " + new SiteBackendServer(port, vendor).baseUrl());
    }

    private interface Handler {
        Object answer(HttpExchange ex, String body) throws Exception;
    }

    /** Answers with the handler's object as JSON, or with the status an Integer stands for. */
    private void handle(HttpExchange ex, Handler handler) throws IOException {
        int status = 200;
        byte[] out;
        try {
            Object answer = handler.answer(ex, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (answer instanceof Integer) {
                status = (Integer) answer;
                answer = Map.of("detail", "refused");
            }
            out = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 400;
            out = ("{\"detail\":\"" + e.getClass().getSimpleName() + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object nativeRequest(HttpExchange ex, String body) throws Exception {
        if (!"POST".equals(ex.getRequestMethod()) || !String.valueOf(ex.getRequestURI().getQuery()).contains("nativeApp=true")) {
            return 404;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ") || !new String(Base64.getDecoder().decode(auth.substring(6))).contains(":")) {
            return 401;
        }
        Map<String, String> form = parseForm(body);
        String sid = form.get("sid");
        Map<String, Object> reply = new HashMap<>();
        if (sid == null || sid.isEmpty() || sid.equals("null")) {
            reply.put("responseCode", 1);
            reply.put("redirectUrl", baseUrl() + "login/");
            return reply;
        }
        Session s = session(sid);
        if ("geoLicense".equals(form.get("request"))) {
            s.licences++;
        }
        if (s.errorCode != 0) {
            reply.put("responseCode", s.errorCode);
            reply.put("redirectUrl", s.redirectUrl != null ? s.redirectUrl : baseUrl() + "error/" + s.errorCode + "/");
            return reply;
        }
        switch (String.valueOf(form.get("request"))) {
            case "geoLicense":
                LockSupport.parkNanos(s.licenceDelay * 1000000L);
                reply.put("responseCode", 0);
                reply.put("licenseKey", licence(sid, s.expiredLicences > 0));
                s.expiredLicences = Math.max(0, s.expiredLicences - 1);
                return reply;
            case "geocheck":
                s.geochecks++;
                if (s.geocheckStatus != 200) {
                    return s.geocheckStatus;
                }
                String fault = checkPacket(form.get("packet"));
                reply.put("responseCode", fault == null ? 0 : 2);
                reply.put("isValid", fault == null);
                reply.put("nextCheckTimeToLive", s.nextCheckTimeToLive);
                reply.put("buffer", s.buffer);
                if (fault != null) {
                    reply.put("redirectUrl", baseUrl() + "geo/restricted/?reason=" + fault);
                } else if (s.ipAction == 3) {
                    s.ipChanged = false; // the new location has been checked
                }
                return reply;
            case "getSessionTime":
                long now = System.currentTimeMillis();
                reply.put("responseCode", 0);
                reply.put("clientTime", format(now, "America/New_York"));
                reply.put("sessionTime", format(s.startedAt, "UTC"));
                return reply;
            default:
                return 400;
        }
    }

    /**
     * The licence the geolocation client reads: the site's vendor account and a token for this
     * session that carries its expiry (an hour on, or a minute past), and the vendor's hosts.
     */
    private String licence(String sid, boolean expired) {
        return "<license><akey>site-akey</akey><token>tok-" + sid + "-" + (System.currentTimeMillis() + (expired ? -60000L : 3600000L))
                + "</token><host>" + vendorUrl + "config</host><log_endpoint>" + vendorUrl + "logs</log_endpoint></license>";
    }

    /**
     * Null when the geolocation engine's reply reports a transaction whose every location lies in
     * the permitted area, else what is wrong with it.
     */
    private String checkPacket(String packet) {
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(String.valueOf(packet).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "malformed";
        }
        if (!"0".equals(text(doc, "error_code")) || text(doc, "gc_transaction").isEmpty() || text(doc, "locations").isEmpty()) {
            return "location";
        }
        double[] box = area;
        for (String fix : text(doc, "locations").split(";")) {
            String[] latLon = fix.substring(fix.indexOf(' ') + 1).split(",");
            double lat = Double.parseDouble(latLon[0]);
            double lon = Double.parseDouble(latLon[1]);
            if (lat < box[0] || lat > box[1] || lon < box[2] || lon > box[3]) {
                return "outside_area";
            }
        }
        return null;
    }

    private static String text(Document doc, String tag) {
        NodeList nodes = doc.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
    }

    private Object sessionStatus(HttpExchange ex, String body) {
        Session s = cookieSession(ex);
        if (s == null) {
            return 403;
        }
        JsonElement request = JsonParser.parseString(body);
        if (!request.isJsonObject() || !request.getAsJsonObject().has("sessionRequest")) {
            return 400;
        }
        Map<String, Object> reply = new HashMap<>();
        reply.put("status", s.errorCode);
        Map<String, Object> ip = new HashMap<>();
        ip.put("changed", s.ipChanged);
        ip.put("action", s.ipChanged ? s.ipAction : 0);
        ip.put("message", s.ipMessage);
        if (s.ipChanged && s.ipAction == 1) {
            s.errorCode = 1; // the session is terminated
        }
        Map<String, Object> tax = new HashMap<>();
        tax.put("locked", s.taxLocked);
        tax.put("message", s.taxMessage);
        tax.put("button", s.taxButton);
        tax.put("url", s.taxUrl);
        tax.put("delay", s.taxDelay);
        Map<String, Object> data = new HashMap<>();
        data.put("realityCheckStatus", Map.of("nextCheck", format(s.nextRealityCheck, "UTC")));
        data.put("ipStatus", ip);
        data.put("taxEventStatus", tax);
        reply.put("data", data);
        return reply;
    }

    private Object realityCheckAck(HttpExchange ex, String body) {
        Session s = cookieSession(ex);
        if (s == null || !"POST".equals(ex.getRequestMethod())) {
            return 403;
        }
        long now = System.currentTimeMillis();
        s.nextRealityCheck = now + 3600000L;
        long secs = (now - s.startedAt) / 1000;
        Map<String, Object> reply = new HashMap<>();
        reply.put("session_duration", String.format(Locale.US, "%02d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60));
        reply.put("losses", s.losses);
        return reply;
    }

    private Object lockWin(HttpExchange ex, String body) {
        if ("GET".equals(ex.getRequestMethod())) {
            String sid = parseForm(String.valueOf(ex.getRequestURI().getRawQuery())).get("session");
            if (sid == null) {
                return 400;
            }
            Session s = session(sid);
            Map<String, Object> data = new HashMap<>();
            data.put("notify", s.winNotify);
            data.put("message", s.winNotify ? s.taxMessage : null);
            data.put("button", s.winNotify ? s.taxButton : null);
            data.put("delay", s.taxDelay);
            return Map.of("data", data);
        }
        JsonElement sid = JsonParser.parseString(body).getAsJsonObject().get("session");
        if (sid == null || !sid.isJsonPrimitive()) {
            return 400;
        }
        Session s = session(sid.getAsString());
        s.winNotify = false;
        s.winAcks++;
        return Map.of("status", "ok");
    }

    /** Sets the given fields of a session: the form names the sid and each field's new value. */
    private Object admin(HttpExchange ex, String body) throws Exception {
        Map<String, String> form = parseForm(body);
        Session s = session(form.remove("sid"));
        for (Map.Entry<String, String> e : form.entrySet()) {
            Field f = Session.class.getField(e.getKey());
            Class<?> t = f.getType();
            String v = e.getValue();
            f.set(s, t == int.class ? (Object) Integer.parseInt(v) : t == long.class ? (Object) Long.parseLong(v)
                    : t == double.class ? (Object) Double.parseDouble(v) : t == boolean.class ? (Object) Boolean.parseBoolean(v) : v);
        }
        return s;
    }

    /** The session named by the request's session cookie, when its CSRF header matches its cookie. */
    private Session cookieSession(HttpExchange ex) {
        Map<String, String> cookies = new HashMap<>();
        String header = ex.getRequestHeaders().getFirst("Cookie");
        for (String c : String.valueOf(header).split(";")) {
            int eq = c.indexOf('=');
            if (eq > 0) {
                cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
            }
        }
        String sid = cookies.get(SID_COOKIE);
        String csrf = cookies.get(CSRF_COOKIE);
        if (sid == null || csrf == null || !csrf.equals(ex.getRequestHeaders().getFirst("X-CSRFToken"))) {
            return null;
        }
        return session(sid);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String format(long millis, String zone) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone(zone));
        return f.format(new Date(millis));
    }
}
