package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the panorama server (stub server, test code): GET /360demoVizz/NAME sends the file
 * NAME of the site root's panorama/360demoVizz folder, the panorama JSON of one point
 * (json_comp_hc_demo_ID.txt, ID four digits: its hotspots, each loading a neighbour's JSON).
 * Add it to a server with PanoramaServer.route(server).
 */
public class PanoramaServer implements StubSiteServer.Endpoint {
    public static final String PREFIX = "/360demoVizz/";

    private final File dir;

    public PanoramaServer(File dir) {
        this.dir = dir;
    }

    public static void route(StubSiteServer server) {
        server.route(PREFIX, new PanoramaServer(new File(server.siteRoot(), "panorama/360demoVizz")));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(PREFIX.length());
        StubSiteServer.sendFile(exchange, name.isEmpty() || name.contains("/") ? null : new File(dir, name));
    }
}
