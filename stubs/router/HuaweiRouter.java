/*
 * Stand-in for a Huawei LTE router (a device, not rebuilt): its HTTP API as huactrl uses it, on
 * 127.0.0.1 only, JDK only. It answers from its own state: the user, the password and the
 * device's readings come from a properties file, what the app sets (net-mode, antenna type) is
 * kept and read back, and sessions, tokens and the login check are real.
 *
 *   java stubs/router/HuaweiRouter.java <port> stubs/router/router.properties
 */
package router;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HuaweiRouter {
    /** The tags that each read answers with, each taken from the state under its own name. */
    private static final Map<String, String[]> READS = Map.of(
            "/api/device/basic_information", new String[]{"devicename", "SoftwareVersion", "WebUIVersion"},
            "/api/device/information", new String[]{"DeviceName", "SoftwareVersion", "WebUIVersion", "WanIPAddress"},
            "/api/monitoring/status", new String[]{"SignalIcon", "CurrentNetworkType", "CurrentNetworkTypeEx", "SimStatus"},
            "/api/device/signal", new String[]{"rssi", "rsrp", "rsrq", "sinr", "plmn", "dlbandwidth", "band", "cell_id"},
            "/api/net/current-plmn", new String[]{"ShortName", "FullName", "Numeric", "Rat"},
            "/api/net/net-mode", new String[]{"NetworkMode", "NetworkBand", "LTEBand"},
            "/api/device/antenna_set_type", new String[]{"antennasettype"},
            "/api/monitoring/traffic-statistics", new String[]{"CurrentConnectTime", "CurrentUpload", "CurrentDownload",
                    "CurrentDownloadRate", "CurrentUploadRate", "TotalUpload", "TotalDownload", "TotalConnectTime"});
    /** Answered without a login. */
    private static final List<String> OPEN = List.of("/api/device/basic_information", "/api/net/current-plmn",
            "/api/monitoring/traffic-statistics", "/api/monitoring/status");
    private static final Pattern TAG = Pattern.compile("<(\\w+)>([^<]*)</\\1>");

    private final Properties state = new Properties();
    private final Map<String, Session> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private long started = System.currentTimeMillis();
    /** Every request as "METHOD path body", in the order received. */
    public final List<String> requests = new ArrayList<>();

    private static class Session {
        String token;
        boolean logged;
    }

    public HuaweiRouter(int port, File stateFile) throws IOException {
        try (Reader in = new FileReader(stateFile, StandardCharsets.UTF_8)) {
            state.load(in);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        HuaweiRouter router = new HuaweiRouter(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Huawei router stand-in on 127.0.0.1:" + router.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The state value under key, as the app last set it or as the file gave it. */
    public synchronized String get(String key) {
        return state.getProperty(key);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean post = ex.getRequestMethod().equals("POST");
        requests.add(ex.getRequestMethod() + " " + path + " " + body);

        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        Matcher m = Pattern.compile("SessionID=([^;]+)").matcher(cookie == null ? "" : cookie);
        String id = m.find() ? m.group(1) : null;
        Session session = id == null ? null : sessions.get(id);
        String token = ex.getRequestHeaders().getFirst("__RequestVerificationToken");

        String reply;
        if (path.equals("/api/webserver/SesTokInfo")) {
            id = newId();
            Session s = new Session();
            s.token = newId();
            sessions.put(id, s);
            reply = "<response><SesInfo>SessionID=" + id + "</SesInfo><TokInfo>" + s.token + "</TokInfo></response>";
        } else if (path.equals("/api/user/login")) {
            Map<String, String> req = fields(body);
            if (session == null) reply = error(125002);
            else if (!session.token.equals(token)) reply = error(125003);
            else if (!req.getOrDefault("Password", "").equals(loginHash(req.get("Username"), token))) reply = error(108006);
            else {
                sessions.remove(id);
                session.logged = true;
                session.token = newId();
                id = newId();
                sessions.put(id, session);
                ex.getResponseHeaders().add("Set-Cookie", "SessionID=" + id + "; path=/; HttpOnly");
                ex.getResponseHeaders().add("__RequestVerificationTokenone", session.token);
                reply = "<response>OK</response>";
            }
        } else if (!OPEN.contains(path) && (session == null || !session.logged)) {
            reply = error(id != null && session == null ? 125002 : 100003);
        } else if (post && (session == null || !session.token.equals(token))) {
            reply = error(125003);
        } else if (path.equals("/api/user/logout")) {
            sessions.remove(id);
            reply = "<response>OK</response>";
        } else if (path.equals("/api/device/control") && post) {
            if (!"1".equals(fields(body).get("Control"))) reply = error(100005);
            else {
                // the router restarts: every session ends and the connection starts again
                sessions.clear();
                started = System.currentTimeMillis();
                reply = "<response>OK</response>";
            }
        } else if (path.equals("/api/user/session") && post) {
            reply = "<response>OK</response>";
        } else if (post && READS.containsKey(path)) {
            // a SET keeps what the app sent, so the next read answers with it
            for (Map.Entry<String, String> e : fields(body).entrySet()) {
                if (state.containsKey(e.getKey())) state.setProperty(e.getKey(), e.getValue());
            }
            reply = "<response>OK</response>";
        } else if (path.equals("/api/wlan/host-list")) {
            StringBuilder hosts = new StringBuilder("<response><Hosts>");
            for (String host : state.getProperty("hosts", "").split(";")) {
                String[] h = host.trim().split("\\s+");
                if (h.length == 3)
                    hosts.append("<Host><MacAddress>").append(h[2]).append("</MacAddress><IpAddress>").append(h[1])
                            .append("</IpAddress><HostName>").append(h[0]).append("</HostName></Host>");
            }
            reply = hosts.append("</Hosts></response>").toString();
        } else if (READS.containsKey(path)) {
            state.setProperty("CurrentConnectTime", "" + (System.currentTimeMillis() - started) / 1000);
            StringBuilder xml = new StringBuilder("<response>");
            for (String tag : READS.get(path)) {
                // DeviceName of device/information is the devicename of basic_information
                String value = state.getProperty(tag, state.getProperty(tag.toLowerCase(), ""));
                xml.append('<').append(tag).append('>').append(value).append("</").append(tag).append('>');
            }
            reply = xml.append("</response>").toString();
        } else {
            reply = error(100002);
        }

        byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "text/xml; charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Base64 of the hex SHA-256 of user + Base64(hex SHA-256 of password) + token: password_type 4. */
    private String loginHash(String user, String token) {
        if (!state.getProperty("user").equals(user)) return null;
        String pass = Base64.getEncoder().encodeToString(sha256(state.getProperty("password")).getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(sha256(user + pass + token).getBytes(StandardCharsets.UTF_8));
    }

    private static String sha256(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> fields(String xml) {
        Map<String, String> map = new HashMap<>();
        Matcher m = TAG.matcher(xml);
        while (m.find()) map.put(m.group(1), m.group(2));
        return map;
    }

    private String newId() {
        return new java.math.BigInteger(128, random).toString(16);
    }

    private static String error(int code) {
        return "<error><code>" + code + "</code><message></message></error>";
    }
}
