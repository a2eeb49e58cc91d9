package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the analytics server (stub server, test code), the host of
 * evrelio.ConstantValue.BASE_URL. All POST:
 * /requestAppInfo?name=N          registers an app: {"id", "secret"}
 * /requestToken?id=I&secret=S     for a registered id and its secret: {"access_token", "my_key"},
 *                                 the key the app encrypts its log data with
 * /loc/synchronization?token=T    body {appid, uid, log_data, source, version}; log_data is
 *                                 Base64 of AES-256-CBC (key SHA-256 of T's key, iv 1234123412341234)
 *                                 over a JSON array of events. An unknown token is refused (401).
 * Every batch received is kept in batches(), with its events decrypted when its token was known.
 */
public class AnalyticsEndpoints {
    private static final String IV = "1234123412341234";

    /** One request to loc/synchronization: its token, its body, and its events (null if refused). */
    public static class Batch {
        public final String token;
        public final JsonObject body;
        public final JsonArray events;

        Batch(String token, JsonObject body, JsonArray events) {
            this.token = token;
            this.body = body;
            this.events = events;
        }
    }

    private final Map<String, String> secrets = new ConcurrentHashMap<>();
    private final Map<String, String> keys = new ConcurrentHashMap<>();
    private final List<Batch> batches = Collections.synchronizedList(new ArrayList<Batch>());

    public AnalyticsEndpoints(StubSiteServer server) {
        server.route("/requestAppInfo", this::requestAppInfo);
        server.route("/requestToken", this::requestToken);
        server.route("/loc/synchronization", this::synchronization);
    }

    /** Token -> key of every token handed out. */
    public Map<String, String> keys() {
        return keys;
    }

    public List<Batch> batches() {
        return batches;
    }

    private void requestAppInfo(HttpExchange exchange) throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("id", UUID.randomUUID().toString());
        reply.addProperty("secret", UUID.randomUUID().toString());
        secrets.put(reply.get("id").getAsString(), reply.get("secret").getAsString());
        StubSiteServer.sendJson(exchange, reply);
    }

    private void requestToken(HttpExchange exchange) throws IOException {
        String secret = secrets.get(String.valueOf(query(exchange, "id")));
        if (secret == null || !secret.equals(query(exchange, "secret"))) {
            refuse(exchange, "Invalid id or secret.");
            return;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", UUID.randomUUID().toString());
        reply.addProperty("my_key", UUID.randomUUID().toString());
        keys.put(reply.get("access_token").getAsString(), reply.get("my_key").getAsString());
        StubSiteServer.sendJson(exchange, reply);
    }

    private void synchronization(HttpExchange exchange) throws Exception {
        String token = query(exchange, "token");
        JsonObject body = JsonParser.parseString(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        String key = token == null ? null : keys.get(token);
        if (key == null) {
            batches.add(new Batch(token, body, null));
            refuse(exchange, "Invalid token.");
            return;
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES"),
                new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
        String events = new String(cipher.doFinal(Base64.getDecoder().decode(body.get("log_data").getAsString())), StandardCharsets.UTF_8);
        batches.add(new Batch(token, body, JsonParser.parseString(events).getAsJsonArray()));
        JsonObject reply = new JsonObject();
        reply.addProperty("message", "Synchronization success.");
        StubSiteServer.sendJson(exchange, reply);
    }

    private static void refuse(HttpExchange exchange, String message) throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("message", message);
        StubSiteServer.send(exchange, 401, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The decoded value of a query parameter, or null. */
    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return null;
    }
}
