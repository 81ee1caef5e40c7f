package com.dralenia.stubs;

import com.dralenia.peig.lib.util.R2StringUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the DRALENIA servers: the eID server (https://eid.example/approve-online), the EKR
 * e-Business server (https://ekr-demo.example/M-Ekr-online) and a lib2 server at any base URL.
 * It issues authIds and authKeys, takes PEIG's approval at /AIM/services/R3, answers the check URL
 * from what PEIG approved, opens a session (cookie) on a good check, links identities to the EKR
 * agenda and builds /read's page from the person in the session. Its people come from a data file.
 */
public class DraleniaServer {

    /** start path → check path; lib2's paths are those of res/values/strings.xml */
    private static final String[][] OPERATIONS = {
            {"/authenticateRemote", "/authenticateRemoteCheck"},
            {"/identityLinkRemoteWithInitLF", "/identityLinkRemoteCheck"},
            {"/authenticate", "/authenticateCheck"},
            {"/binder/open", "/binder/openCheck"},
            {"/binder/verifyPF", "/binder/verifyPFCheck"},
            {"/binder/verifyCF", "/binder/verifyCFCheck"}};
    private static final String LINK = "/identityLinkRemoteWithInitLF";

    private static class Person {
        String name, factor;
        boolean verified;
        int points;
    }

    private static class Auth {
        String key = UUID.randomUUID().toString(), operation, host, checkUrl, peigId, factor;
        boolean answered, refused;
    }

    private final Map<String, Person> people = new HashMap<>();
    private final Map<String, Auth> auths = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Set<String> linked = ConcurrentHashMap.newKeySet();
    private final HttpServer server;
    private final String scheme;

    /** Serves HTTPS on 127.0.0.1:443 with the key store that the JVM trusts. */
    public static DraleniaServer startTls(String peopleFile) throws Exception {
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return new DraleniaServer(https, "https", peopleFile);
    }

    /** Serves plain HTTP on a free port of 127.0.0.1. */
    public static DraleniaServer startPlain(String peopleFile) throws IOException {
        return new DraleniaServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), "http", peopleFile);
    }

    private DraleniaServer(HttpServer server, String scheme, String peopleFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(peopleFile), StandardCharsets.UTF_8)) {
            String[] f = line.split(";");
            if (line.startsWith("#") || f.length < 5) continue;
            Person p = new Person();
            p.name = f[1];
            p.factor = f[2];
            p.verified = f[3].trim().equals("yes");
            p.points = Integer.parseInt(f[4].trim());
            people.put(f[0], p);
        }
        this.server = server;
        this.scheme = scheme;
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return scheme + "://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            q.putAll(query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String host = scheme + "://" + ex.getRequestHeaders().getFirst("Host");
            String session = session(ex);
            if (path.equals(R2StringUtil.R3_SUFFIX)) {
                approve(ex, q);
                return;
            }
            for (String[] op : OPERATIONS) {
                if (path.endsWith(op[0])) {
                    startAuth(ex, host, path.substring(0, path.length() - op[0].length()), op);
                    return;
                }
                if (path.endsWith(op[1])) {
                    check(ex, q);
                    return;
                }
            }
            if (path.endsWith("/read")) {
                Person p = session == null ? null : people.get(session);
                send(ex, 200, "text/html", p == null
                        ? "<html><body><h2>DRALENIA error</h2><p>No session.</p></body></html>"
                        : "<html><body><h2>Výpis bodového hodnocení řidiče</h2><p>" + p.name + "</p><p>Body: " + p.points + "</p></body></html>");
            } else if (path.startsWith("/binder/is")) {
                send(ex, 200, "application/json", result("OK", String.valueOf(session != null), ""));
            } else if (session != null) {
                send(ex, 200, "application/json", result("OK", people.get(session).name + ": " + path + (q.isEmpty() ? "" : " " + q), ""));
            } else {
                send(ex, 200, "application/json", result("KO", "Not authenticated", ""));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    /** Answers a start operation with a new authId: Papi's form (data is the PEIG URI) or lib2's (data holds redirectUrl). */
    private void startAuth(HttpExchange ex, String host, String base, String[] op) throws Exception {
        String authId = UUID.randomUUID().toString();
        Auth a = new Auth();
        a.operation = op[0];
        a.host = host;
        a.checkUrl = host + base + op[1];
        auths.put(authId, a);
        String peigUri = R2StringUtil.createQRString(authId, host + ex.getRequestURI().getPath() + "?", null, null);
        Object data = peigUri;
        if (!op[0].endsWith("Remote") && !op[0].equals(LINK)) {
            data = new JSONObject().put("refreshTimeout", 2).put("push", true).put("redirectUrl", peigUri).put("qrCodePicture", "");
        }
        send(ex, 200, "application/json", new JSONObject().put("status", "OK").put("data", data).toString());
    }

    /** PEIG's approval: authId, peigId and factor, or refused=1; answers the check URL. */
    private void approve(HttpExchange ex, Map<String, String> q) throws IOException {
        Auth a = auths.get(String.valueOf(q.get("authId")));
        if (a == null) {
            send(ex, 404, "text/plain", "unknown authId");
            return;
        }
        a.answered = true;
        a.refused = "1".equals(q.get("refused"));
        a.peigId = q.get("peigId");
        a.factor = q.get("factor");
        send(ex, 200, "text/plain", a.checkUrl + "?authId=" + enc(q.get("authId")) + "&authKey=" + enc(a.key) + "&id=" + enc(a.peigId));
    }

    private void check(HttpExchange ex, Map<String, String> q) throws Exception {
        Auth a = auths.get(String.valueOf(q.get("authId")));
        if (a == null || !a.key.equals(q.get("authKey")) || !a.answered) {
            send(ex, 200, "application/json", result("KO", "Unknown or unanswered authentication", ""));
            return;
        }
        auths.remove(q.get("authId"));
        String operation = a.operation;
        Person p = people.get(a.peigId);
        String json;
        if (a.refused) {
            json = result("KO", "", "statusLF = NAU");
        } else if (p == null || !p.factor.equals(a.factor)) {
            json = result("KO", "", "statusLF = KO");
        } else if ((a.host.contains("eid.") || operation.equals(LINK)) && !p.verified) {
            json = result("KO", "You are not approved", "");
        } else if (a.host.contains("ekr-demo.") && operation.equals("/authenticateRemote") && !linked.contains(a.peigId)) {
            json = result("KO", "Identity is not linked to the agenda", "");
        } else {
            if (operation.equals(LINK)) linked.add(a.peigId);
            String session = UUID.randomUUID().toString();
            sessions.put(session, a.peigId);
            ex.getResponseHeaders().add("Set-Cookie", "SESSION=" + session + "; Path=/");
            json = result("OK", p.name, "");
        }
        send(ex, 200, "application/json", json);
    }

    private String session(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", java.util.Collections.emptyList())) {
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv[0].equals("SESSION") && kv.length == 2 && sessions.containsKey(kv[1])) return sessions.get(kv[1]);
            }
        }
        return null;
    }

    private static String result(String status, String data, String exception) {
        return new JSONObject(Map.of("status", status, "data", data, "exception", exception, "redirect", "")).toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty() || raw.startsWith("{")) return q;
        for (String kv : raw.split("&")) {
            String[] p = kv.split("=", 2);
            q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    static String enc(String s) {
        return URLEncoder.encode(String.valueOf(s), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
