package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Endpoints of the older screens (stub server, test code), over each site's courses.json and
 * advertisements.json beside its tables:
 * POST /bugs/feedbacks                 a feedback form (JSON object), kept in feedbacks(); {"ok":1}
 * GET  /KEY/courses/q/WORD/OFFSET      courses whose code, title or section holds WORD (any case),
 *                                      10 from OFFSET: {"hits":{"total":"N","hits":[{"_source":..}]}}
 * GET  /KEY/courses?where=section in ("A","B")   the courses of those sections
 * GET  /KEY/advertisements?where=startTime <= T and endTime >= T   the ones running at T
 */
public class OlderEndpoints {
    private static final int PAGE = 10;
    private final StubSiteServer server;
    private final List<JsonObject> feedbacks = Collections.synchronizedList(new ArrayList<JsonObject>());

    public OlderEndpoints(StubSiteServer server) {
        this.server = server;
        server.route("/bugs/feedbacks", this::feedback);
        for (File dir : server.siteRoot().listFiles()) {
            final String key = dir.getName();
            server.route("/" + key + "/courses", exchange -> courses(exchange, key));
            server.route("/" + key + "/advertisements", exchange -> advertisements(exchange, key));
        }
    }

    public List<JsonObject> feedbacks() {
        return feedbacks;
    }

    private void feedback(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StubSiteServer.send(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        feedbacks.add(JsonParser.parseString(body).getAsJsonObject());
        JsonObject ok = new JsonObject();
        ok.addProperty("ok", 1);
        StubSiteServer.sendJson(exchange, ok);
    }

    private void courses(HttpExchange exchange, String key) throws IOException {
        JsonArray all = rows(key, "courses.json");
        String[] path = exchange.getRequestURI().getPath().split("/");
        if (path.length == 6 && path[3].equals("q")) {
            String word = path[4].toLowerCase(Locale.ROOT);
            int offset = Integer.parseInt(path[5]);
            List<JsonElement> found = new ArrayList<>();
            for (JsonElement e : all) {
                JsonObject c = e.getAsJsonObject();
                String text = (c.get("classCode").getAsString() + " " + c.get("classTitle").getAsString()
                        + " " + c.get("section").getAsString()).toLowerCase(Locale.ROOT);
                if (text.contains(word)) {
                    found.add(c);
                }
            }
            JsonArray hits = new JsonArray();
            for (int i = offset; i < Math.min(found.size(), offset + PAGE); i++) {
                JsonObject hit = new JsonObject();
                hit.add("_source", found.get(i));
                hits.add(hit);
            }
            JsonObject inner = new JsonObject();
            inner.addProperty("total", String.valueOf(found.size()));
            inner.add("hits", hits);
            JsonObject out = new JsonObject();
            out.add("hits", inner);
            StubSiteServer.sendJson(exchange, out);
            return;
        }
        Matcher m = Pattern.compile("section in \\((.*)\\)").matcher(where(exchange));
        if (path.length != 3 || !m.matches()) {
            StubSiteServer.send(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        List<String> sections = new ArrayList<>();
        for (String s : m.group(1).split(",")) {
            sections.add(s.trim().replace("\"", ""));
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : all) {
            if (sections.contains(e.getAsJsonObject().get("section").getAsString())) {
                out.add(e);
            }
        }
        StubSiteServer.sendJson(exchange, out);
    }

    private void advertisements(HttpExchange exchange, String key) throws IOException {
        Matcher m = Pattern.compile("startTime <= (\\d+) and endTime >= (\\d+)").matcher(where(exchange));
        if (!m.matches()) {
            StubSiteServer.send(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        long start = Long.parseLong(m.group(1)), end = Long.parseLong(m.group(2));
        JsonArray out = new JsonArray();
        for (JsonElement e : rows(key, "advertisements.json")) {
            JsonObject ad = e.getAsJsonObject();
            if (ad.get("startTime").getAsLong() <= start && ad.get("endTime").getAsLong() >= end) {
                out.add(ad);
            }
        }
        StubSiteServer.sendJson(exchange, out);
    }

    private JsonArray rows(String key, String file) throws IOException {
        File f = new File(server.siteRoot(), key + "/" + file);
        return f.isFile() ? StubSiteServer.readJson(f).getAsJsonArray() : new JsonArray();
    }

    private static String where(HttpExchange exchange) {
        String query = exchange.getRequestURI().getQuery();
        return query != null && query.startsWith("where=") ? query.substring(6) : "";
    }
}
