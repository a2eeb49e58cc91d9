package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the app talks to that can't be had here (stub server, test code). One
 * HTTPS listener (443 by default) and one HTTP listener (80) on this machine answer every host
 * name the code uses; stubs/hosts points those names at 127.0.0.1 through jdk.net.hosts.file.
 * Data comes from plain files under the site root (stubs/site): sites.json (the dc_hosts list),
 * and per site key tables/*.json (built into a SQLite database) and files/ (floor plans, Ref
 * fingerprint folders). Endpoints:
 * GET /globals/dc_hosts/ID          the sites of sites.json whose _id is ID
 * GET /pkgs/KEY.an.zip              site package: KEY.db, pkg/imgs/ID/VER of every imgs row and
 *                                  the click layers of KEY/files/click (click/AREA)
 *                                  (folders have their own entries: the app makes no parent folders)
 * GET /files/KEY/PATH               a file of KEY/files; refs/ID.zip zips the folder refs/ID
 * GET /lbs.resources/NAME           a type icon from the icon folder
 * GET /resource-bucket/PATH         a facility photo (the shopPhoto of a facility's details),
 *                                  resource-bucket/PATH under the site root
 * GET /KEY/stats                    the stats row
 * GET /KEY/TABLE[/ID,ID..][?proj=A,B]  rows of a table
 * More endpoints: route(prefix, handler); the longest matching prefix wins. Every request's path
 * and query is kept in requests(), in order.
 */
public class StubSiteServer {
    public static final String KEYSTORE = "stubs/server/stub-server.p12";
    public static final String KEYSTORE_PASSWORD = "stubsecret";

    private final File siteRoot;
    private final File iconDir;
    /** One endpoint's work; the server logs the request, turns a throw into a 500 and closes. */
    public interface Endpoint {
        void handle(HttpExchange exchange) throws Exception;
    }

    private final Map<String, HttpHandler> routes = new LinkedHashMap<>();
    private final Map<String, SiteDatabase> sites = new LinkedHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpsServer https;
    private HttpServer http;
    private ExecutorService executor;

    public StubSiteServer(File siteRoot, File iconDir) throws Exception {
        this.siteRoot = siteRoot;
        this.iconDir = iconDir;
        reload();
        route("/globals/dc_hosts/", this::dcHosts);
        route("/pkgs/", this::sitePackage);
        route("/files/", this::files);
        routeFolder("/lbs.resources/", iconDir);
        routeFolder("/resource-bucket/", new File(siteRoot, "resource-bucket"));
        route("/", this::siteApi);
    }

    /** Rebuilds every site's database from its table files. */
    public synchronized void reload() throws Exception {
        sites.clear();
        for (File dir : siteRoot.listFiles()) {
            if (new File(dir, "tables").isDirectory()) {
                sites.put(dir.getName(), new SiteDatabase(dir.getName(), new File(dir, "tables")));
            }
        }
    }

    public synchronized SiteDatabase site(String key) {
        return sites.get(key);
    }

    public File siteRoot() {
        return siteRoot;
    }

    public List<String> requests() {
        return requests;
    }

    public synchronized void route(String prefix, Endpoint handler) {
        HttpHandler logged = exchange -> {
            requests.add(exchange.getRequestURI().getRawPath()
                    + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery()));
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        };
        if (routes.containsKey(prefix) && https != null) {
            https.removeContext(prefix);
            http.removeContext(prefix);
        }
        routes.put(prefix, logged);
        if (https != null) {
            https.createContext(prefix, logged);
            http.createContext(prefix, logged);
        }
    }

    /** GET PREFIX/NAME sends the file NAME of dir (NAME may name a file in a folder of dir). */
    public void routeFolder(String prefix, File dir) {
        route(prefix, exchange -> {
            String name = exchange.getRequestURI().getPath().substring(prefix.length());
            sendFile(exchange, name.contains("..") ? null : new File(dir, name));
        });
    }

    public synchronized void start(int httpsPort, int httpPort) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        executor = Executors.newCachedThreadPool();
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        } catch (IOException e) {
            https.stop(0);
            https = null;
            executor.shutdownNow();
            throw e;
        }
        for (HttpServer s : Arrays.asList(https, http)) {
            s.setExecutor(executor);
            for (Map.Entry<String, HttpHandler> e : routes.entrySet()) {
                s.createContext(e.getKey(), e.getValue());
            }
            s.start();
        }
    }

    public synchronized void stop() {
        if (https != null) {
            https.stop(0);
            http.stop(0);
            executor.shutdownNow();
            https = null;
            http = null;
        }
    }

    private void dcHosts(HttpExchange exchange) throws IOException {
        String id = lastSegment(exchange);
        JsonArray out = new JsonArray();
        for (JsonElement site : readJson(new File(siteRoot, "sites.json")).getAsJsonArray()) {
            if (site.getAsJsonObject().get("_id").getAsString().equals(id)) {
                out.add(site);
            }
        }
        sendJson(exchange, out);
    }

    private void sitePackage(HttpExchange exchange) throws Exception {
        String name = lastSegment(exchange);
        SiteDatabase db = site(name.replace(".an.zip", ""));
        if (db == null || !name.endsWith(".an.zip")) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(db.key + ".db"));
            Set<String> dirs = new HashSet<>();
            zip.write(Files.readAllBytes(db.file.toPath()));
            for (JsonElement row : db.query("imgs", null, null)) {
                JsonObject img = row.getAsJsonObject();
                File f = localFile(URI.create(img.get("imPath").getAsString()).getPath());
                if (f != null && f.isFile()) {
                    String dir = "pkg/imgs/" + img.get("_id").getAsString() + "/";
                    for (String d : new String[] {"pkg/", "pkg/imgs/", dir}) {
                        if (dirs.add(d)) {
                            zip.putNextEntry(new ZipEntry(d));
                        }
                    }
                    zip.putNextEntry(new ZipEntry(dir + img.get("ver").getAsString()));
                    zip.write(Files.readAllBytes(f.toPath()));
                }
            }
            File[] clicks = new File(siteRoot, db.key + "/files/click").listFiles();
            if (clicks != null) {
                zip.putNextEntry(new ZipEntry("click/"));
                for (File f : clicks) {
                    zip.putNextEntry(new ZipEntry("click/" + f.getName()));
                    zip.write(Files.readAllBytes(f.toPath()));
                }
            }
        }
        send(exchange, 200, "application/zip", bytes.toByteArray());
    }

    private void files(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File f = localFile(path);
        File refDir = f == null ? null : new File(f.getPath().replaceAll("\\.zip$", ""));
        if (f != null && path.endsWith(".zip") && refDir.isDirectory()) {
            File idsFile = new File(refDir.getParentFile(), "-1/ids.txt");
            Fingerprints fingerprints = new Fingerprints(new String(Files.readAllBytes(idsFile.toPath()), StandardCharsets.UTF_8));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                File[] files = refDir.listFiles();
                Arrays.sort(files);
                for (File file : files) {
                    zip.putNextEntry(new ZipEntry(file.getName()));
                    zip.write(fingerprints.encode(file.getName(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
                }
            }
            send(exchange, 200, "application/zip", bytes.toByteArray());
        } else {
            sendFile(exchange, f);
        }
    }

    /** The file that a /files/KEY/... or /lbs.resources/... path names, or null. */
    private File localFile(String path) {
        String[] parts = path.split("/", 4);
        if (path.startsWith("/files/") && parts.length == 4 && !path.contains("..")) {
            return new File(siteRoot, parts[2] + "/files/" + parts[3]);
        }
        if (path.startsWith("/lbs.resources/") && !path.contains("..")) {
            return new File(iconDir, path.substring("/lbs.resources/".length()));
        }
        return null;
    }

    void siteApi(HttpExchange exchange) throws Exception {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        SiteDatabase db = parts.length >= 3 ? site(parts[1]) : null;
        if (db == null || !db.hasTable(parts[2]) || parts.length > 4) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        List<String> proj = null;
        String query = exchange.getRequestURI().getQuery();
        if (query != null && query.startsWith("proj=")) {
            proj = Arrays.asList(query.substring(5).split(","));
        }
        List<String> ids = parts.length == 4 ? Arrays.asList(parts[3].split(",")) : null;
        sendJson(exchange, db.query(parts[2], proj, ids));
    }

    public static JsonElement readJson(File f) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    private static String lastSegment(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static void sendJson(HttpExchange exchange, JsonElement json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static void sendFile(HttpExchange exchange, File f) throws IOException {
        if (f == null || !f.isFile()) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else {
            String type = Files.probeContentType(f.toPath());
            send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f.toPath()));
        }
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
