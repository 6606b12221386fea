package com.velvetec.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A stand-in for the geolocation vendor's servers (not the real thing), on 127.0.0.1, in the
 * formats the client library (com.velvetec) builds and parses:
 * <ul>
 * <li>POST /config: the configuration server. It checks the conf_req's akey, token and MAC
 * against the licences it knows (fixed tokens, or an account's tokens that carry their expiry)
 * and answers the requested settings, or error_code 2 (unauthorized) or the licence's state
 * (13 expired, 10 suspended, 6 disabled).</li>
 * <li>POST /engine: the engine. It reads the data packet (plain or Base64 gzip), checks its
 * licence the same way, and answers error_code 0 with a transaction id computed from the packet,
 * or 203 when the packet holds no location; 503 while the engine is set down. Other methods
 * (the client's HEAD probe) get the status alone.</li>
 * <li>POST /logs: the log endpoint; answers {"message":"OK"} to a log push it can read.</li>
 * <li>GET /ip: the true-IP service; answers the caller's address.</li>
 * </ul>
 * A licence is the XML the client reads: akey, token, host (this server's /config) and
 * log_endpoint (its /logs).
 */
public class VendorServer {
    /** Licence states, as the configuration server's error codes. */
    public static final int OK = 0;
    public static final int UNAUTHORIZED = 2;
    public static final int DISABLED = 6;
    public static final int SUSPENDED = 10;
    public static final int EXPIRED = 13;
    /** The engine's code for a packet without a location. */
    public static final int NO_LOCATION = 203;

    private final HttpServer server;
    private final Map<String, Licence> licences = new ConcurrentHashMap<>();
    private final Map<String, String> settings = new ConcurrentHashMap<>();
    private final List<String> engineRequests = Collections.synchronizedList(new ArrayList<>());
    private final List<JSONObject> logPushes = Collections.synchronizedList(new ArrayList<>());
    private volatile int configRequests;
    private volatile boolean engineDown;

    /** A licence with a fixed token, or an account (token null) whose tokens carry their expiry. */
    private static final class Licence {
        final String token;
        final Set<String> macs;
        volatile int state = OK;

        Licence(String token, String... macs) {
            this.token = token;
            this.macs = new HashSet<>();
            for (String mac : macs) {
                this.macs.add(mac.toUpperCase());
            }
        }
    }

    /**
     * @param port the port on 127.0.0.1, 0 for any free one
     */
    public VendorServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/config", this::config);
        server.createContext("/engine", this::engine);
        server.createContext("/logs", this::logs);
        server.createContext("/ip", ex -> reply(ex, 200, ex.getRemoteAddress().getAddress().getHostAddress()));
        String[][] defaults = {{"engine_url", url("/engine")}, {"engine_ip_url", url("/ip")},
                {"detect_ip_by_engine", "0"}, {"G_method_url", ""}, {"log_mac_addresses", ""},
                {"gzip_geopacket", "0"}, {"retransmission_attempts_count", "2"},
                {"android_gsm_geolocation_by_engine", "0"}, {"wifi_acc_limit", "280"},
                {"engine_timeout", "10"}, {"engine_ip_timeout", "5"}, {"G_method_timeout", "10"},
                {"android_rescanning_attempts_count", "1"}, {"android_scanning_interval", "5000"},
                {"android_submit_wifi_aps", "1"}, {"android_auto_wifi_on", "0"},
                {"android_min_wifiap_alert", "2"}, {"android_disabled_alert_mode", "1"},
                {"android_send_primary_celltower", "0"}, {"android_primary_celltower_record_period", "300000"}};
        for (String[] setting : defaults) {
            settings.put(setting[0], setting[1]);
        }
    }

    /** Starts serving. */
    public VendorServer start() {
        server.start();
        return this;
    }

    /** Stops serving. */
    public void stop() {
        server.stop(0);
    }

    /** @return the URL of a path on this server */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Registers a licence in state OK.
     *
     * @param macs the devices it is bound to; none for any device
     * @return the licence text the client reads
     */
    public String addLicence(String akey, String token, String... macs) {
        licences.put(akey, new Licence(token, macs));
        return "<license><akey>" + akey + "</akey><token>" + token + "</token><host>" + url("/config")
                + "</host><log_endpoint>" + url("/logs") + "</log_endpoint></license>";
    }

    /**
     * Registers an account in state OK whose tokens end in "-" and their expiry time (epoch ms),
     * as the site stand-in hands them out: such a token is refused as expired once that time is
     * past, and one without an expiry as unauthorized.
     */
    public void addAccount(String akey, String... macs) {
        licences.put(akey, new Licence(null, macs));
    }

    /** Sets a known licence's state: OK, EXPIRED, SUSPENDED or DISABLED. */
    public void setLicenceState(String akey, int state) {
        licences.get(akey).state = state;
    }

    /** Sets a setting the configuration server hands out. */
    public void setSetting(String id, String value) {
        settings.put(id, value);
    }

    /** Sets the engine down (it answers 503) or up. */
    public void setEngineDown(boolean down) {
        engineDown = down;
    }

    /** @return the number of configuration requests received */
    public int configRequests() {
        return configRequests;
    }

    /** @return the engine packets received, decoded */
    public List<String> engineRequests() {
        return new ArrayList<>(engineRequests);
    }

    /** @return the log pushes received */
    public List<JSONObject> logPushes() {
        return new ArrayList<>(logPushes);
    }

    private int check(String akey, String token, String mac) {
        Licence licence = licences.get(akey);
        long expiry = licence != null && licence.token == null ? expiry(token) : Long.MAX_VALUE;
        if (licence == null || (licence.token != null && !licence.token.equals(token)) || expiry < 0
                || (!licence.macs.isEmpty() && !licence.macs.contains(mac.toUpperCase()))) {
            return UNAUTHORIZED;
        }
        return expiry < System.currentTimeMillis() ? EXPIRED : licence.state;
    }

    private static long expiry(String token) {
        try {
            return Long.parseLong(token.substring(token.lastIndexOf('-') + 1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void config(HttpExchange ex) throws IOException {
        configRequests++;
        Element request = parse(body(ex));
        if (request == null || !"conf_req".equals(request.getTagName())) {
            reply(ex, 400, "bad request");
            return;
        }
        int code = check(request.getAttribute("akey"), request.getAttribute("token"), request.getAttribute("mac"));
        StringBuilder xml = new StringBuilder("<conf_resp error_code=\"" + code + "\" error_message=\""
                + (code == OK ? "" : "licence refused") + "\">");
        if (code == OK) {
            xml.append("<settings version=\"3\">");
            NodeList asked = request.getElementsByTagName("setting");
            for (int i = 0; i < asked.getLength(); i++) {
                String id = ((Element) asked.item(i)).getAttribute("id");
                xml.append("<setting id=\"").append(id).append("\">")
                        .append(escape(settings.getOrDefault(id, ""))).append("</setting>");
            }
            xml.append("</settings>");
        }
        reply(ex, 200, xml.append("</conf_resp>").toString());
    }

    private void engine(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) { // e.g. the client's HEAD probe after a failure
            ex.sendResponseHeaders(engineDown ? 503 : 200, -1);
            ex.close();
            return;
        }
        String packet = body(ex);
        if (!packet.trim().startsWith("<")) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(packet.trim())))) {
                packet = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException | IOException e) {
                packet = "";
            }
        }
        engineRequests.add(packet);
        if (engineDown) {
            reply(ex, 503, "engine down");
            return;
        }
        Element data = parse(packet);
        if (data == null || !"data".equals(data.getTagName())) {
            reply(ex, 400, "bad request");
            return;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        List<String> locations = new ArrayList<>();
        for (Node n = data.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element el = (Element) n;
                fields.put(el.getTagName(), el.getTextContent());
                if (Arrays.asList("gps", "wifi", "gsm").contains(el.getTagName()) && !el.getAttribute("lat").isEmpty()) {
                    locations.add(el.getTagName() + " " + el.getAttribute("lat") + "," + el.getAttribute("lon"));
                }
            }
        }
        int code = check(fields.getOrDefault("akey", ""), fields.getOrDefault("token", ""), fields.getOrDefault("mac", ""));
        String message = code == OK ? "" : "licence refused";
        if (code == OK && locations.isEmpty()) {
            code = NO_LOCATION;
            message = "the request holds no location";
        }
        reply(ex, 200, "<response><error_code>" + code + "</error_code><error_message>" + message
                + "</error_message><client_id>" + escape(fields.getOrDefault("uname", "")) + "</client_id><gc_transaction>"
                + (code == OK ? sha256(packet).substring(0, 16) : "") + "</gc_transaction><locations>"
                + escape(String.join(";", locations)) + "</locations></response>");
    }

    private void logs(HttpExchange ex) throws IOException {
        try {
            JSONObject push = new JSONObject(body(ex));
            push.getString("UUID");
            push.getJSONArray("log");
            logPushes.add(push);
            reply(ex, 200, "{\"message\":\"OK\"}");
        } catch (Exception e) {
            reply(ex, 400, "{\"message\":\"" + e.getMessage().replace('"', '\'') + "\"}");
        }
    }

    private static Element parse(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            return doc.getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }

    private static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the stand-in: args [port (8481) [akey (site-akey, the site stand-in's account) [token]]];
     * with a token it knows that licence, else the account's expiring tokens. Prints its URLs and a
     * licence it accepts.
     */
    public static void main(String[] args) throws IOException {
        VendorServer server = new VendorServer(args.length > 0 ? Integer.parseInt(args[0]) : 8481).start();
        String akey = args.length > 1 ? args[1] : "site-akey";
        String licence = args.length > 2 ? server.addLicence(akey, args[2])
                : server.addLicence(akey, "demo-" + (System.currentTimeMillis() + 86400000L));
        if (args.length <= 2) {
            server.addAccount(akey);
        }
        System.out.println("Geolocation vendor stand-in on " + server.url("/") + " (config, engine, logs, ip)");
        System.out.println("Licence: " + licence);
    }
}
