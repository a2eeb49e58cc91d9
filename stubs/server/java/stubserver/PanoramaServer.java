package stubserver;

import java.io.File;

/**
 * Stand-in for the panorama server (stub server, test code): GET /360demoVizz/NAME sends the file
 * NAME of the site root's panorama/360demoVizz folder, the panorama JSON of one point
 * (json_comp_hc_demo_ID.txt, ID four digits: its hotspots, each loading a neighbour's JSON).
 * Add it to a server with PanoramaServer.route(server).
 */
public class PanoramaServer {

    public static void route(StubSiteServer server) {
        server.routeFolder("/360demoVizz/", new File(server.siteRoot(), "panorama/360demoVizz"));
    }
}
