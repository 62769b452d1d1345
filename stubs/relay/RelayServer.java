// Stand-in for the relay server that the app's ApiClient calls at https://remote-relay.example
// (stubs/, test class path only). It serves HTTPS with the certificate that the build makes, keeps
// its state in memory, and offers as plain methods the few calls the PC site makes: issue a pairing
// code for an owner, open a session with an offer, read the answer, candidates and decisions, and
// end a session. The JVM resolves the relay's host to this machine through -Djdk.net.hosts.file.
package relay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

public final class RelayServer {
    private static final long CODE_LIFETIME_MS = 10 * 60_000L;
    private static RelayServer running;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String[]> codes = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();

    static final class Device {
        final String token;
        JSONObject heartbeat;

        Device(String token) {
            this.token = token;
        }
    }

    static final class Session {
        final String deviceId;
        final String offer;
        final List<String> decisions = new ArrayList<>();
        final List<JSONObject> candidates = new ArrayList<>();
        String answer;
        boolean ended;

        Session(String deviceId, String offer) {
            this.deviceId = deviceId;
            this.offer = offer;
        }
    }

    private static class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** The relay of this JVM, serving HTTPS on port 443 of 127.0.0.1 from the first call on. */
    public static synchronized RelayServer start() throws Exception {
        if (running != null) return running;
        char[] password = System.getProperty("relay.password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(System.getProperty("relay.keystore"))) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        RelayServer relay = new RelayServer();
        server.createContext("/api/", relay::serve);
        server.start();
        running = relay;
        return relay;
    }

    // The PC site's calls.

    public synchronized String issueCode(String owner) {
        String code;
        do {
            code = String.format("%06d", random.nextInt(1_000_000));
        } while (codes.containsKey(code));
        codes.put(code, new String[] {owner, Long.toString(System.currentTimeMillis() + CODE_LIFETIME_MS)});
        return code;
    }

    public synchronized String openSession(String deviceId, String offer) {
        if (!devices.containsKey(deviceId)) throw new IllegalArgumentException("unknown device");
        String id = UUID.randomUUID().toString();
        sessions.put(id, new Session(deviceId, offer));
        return id;
    }

    public synchronized String answer(String sessionId) {
        return sessions.get(sessionId).answer;
    }

    public synchronized List<JSONObject> candidates(String sessionId) {
        return new ArrayList<>(sessions.get(sessionId).candidates);
    }

    public synchronized List<String> decisions(String sessionId) {
        return new ArrayList<>(sessions.get(sessionId).decisions);
    }

    public synchronized JSONObject heartbeat(String deviceId) {
        return devices.get(deviceId).heartbeat;
    }

    public synchronized void endSession(String sessionId) {
        sessions.get(sessionId).ended = true;
    }

    // The app's calls.

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) throw new Failure(405, "POST만 받습니다.");
            JSONObject body;
            try {
                body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception error) {
                throw new Failure(400, "JSON 본문이 필요합니다.");
            }
            reply = handle(exchange.getRequestURI().getPath(), exchange, body);
        } catch (Failure failure) {
            status = failure.status;
            reply = new JSONObject(Map.of("error", failure.getMessage()));
        } catch (Exception error) {
            status = 500;
            reply = new JSONObject(Map.of("error", "릴레이 내부 오류"));
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private synchronized JSONObject handle(String path, HttpExchange exchange, JSONObject body) throws Exception {
        if (path.equals("/api/pairing/complete")) {
            String[] issued = codes.remove(body.optString("code"));
            if (issued == null || Long.parseLong(issued[1]) < System.currentTimeMillis()) {
                throw new Failure(400, "코드가 올바르지 않거나 만료되었습니다.");
            }
            byte[] token = new byte[32];
            random.nextBytes(token);
            StringBuilder hex = new StringBuilder();
            for (byte b : token) hex.append(String.format("%02x", b));
            String deviceId = UUID.randomUUID().toString();
            devices.put(deviceId, new Device(hex.toString()));
            return new JSONObject().put("deviceId", deviceId).put("deviceToken", hex).put("owner", issued[0]);
        }
        if (!path.startsWith("/api/device/")) throw new Failure(404, "없는 경로입니다.");
        String deviceId = exchange.getRequestHeaders().getFirst("X-Device-Id");
        Device device = deviceId == null ? null : devices.get(deviceId);
        if (device == null || !("Bearer " + device.token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            throw new Failure(401, "기기 인증에 실패했습니다.");
        }
        switch (path.substring("/api/device/".length())) {
            case "heartbeat":
                device.heartbeat = body;
                return new JSONObject().put("ok", true);
            case "poll": {
                JSONArray requests = new JSONArray();
                for (Map.Entry<String, Session> entry : sessions.entrySet()) {
                    Session session = entry.getValue();
                    if (session.deviceId.equals(deviceId) && !session.ended && !session.decisions.contains("accept")) {
                        requests.put(new JSONObject().put("sessionId", entry.getKey()));
                    }
                }
                return new JSONObject().put("requests", requests);
            }
            default:
                break;
        }
        String sessionId = body.optString("sessionId");
        Session session = sessions.get(sessionId);
        if (session == null || !session.deviceId.equals(deviceId)) throw new Failure(404, "세션을 찾을 수 없습니다.");
        switch (path.substring("/api/device/".length())) {
            case "decision": {
                String decision = body.optString("decision");
                if (!List.of("opened", "accept", "reject").contains(decision)) throw new Failure(400, "알 수 없는 결정입니다.");
                if (session.ended) throw new Failure(410, "이미 끝난 세션입니다.");
                session.decisions.add(decision);
                if (decision.equals("reject")) session.ended = true;
                return new JSONObject().put("ok", true);
            }
            case "session":
                if (session.ended) throw new Failure(410, "이미 끝난 세션입니다.");
                return new JSONObject().put("sessionId", sessionId).put("sdp", session.offer).put("iceServers", new JSONArray());
            case "answer":
                if (!"answer".equals(body.optString("type")) || body.optString("sdp").isBlank()) {
                    throw new Failure(400, "answer SDP가 필요합니다.");
                }
                session.answer = body.getString("sdp");
                return new JSONObject().put("ok", true);
            case "candidate":
                if (body.optString("candidate").isBlank()) throw new Failure(400, "candidate가 필요합니다.");
                session.candidates.add(body);
                return new JSONObject().put("ok", true);
            case "lease":
                return new JSONObject().put("active", !session.ended);
            default:
                throw new Failure(404, "없는 경로입니다.");
        }
    }
}
