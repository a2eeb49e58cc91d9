package stubserver;

import java.io.File;

/**
 * Stub server endpoint (test code) standing in for the resource bucket that facility photos (the
 * shopPhoto of a facility's details) are fetched from: GET /resource-bucket/PATH gives the file
 * resource-bucket/PATH under the site root. stubs/hosts points the bucket's host here.
 */
final class ResourceBucket {
    private ResourceBucket() {
    }

    static void install(final StubSiteServer server) {
        server.route("/resource-bucket/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            StubSiteServer.sendFile(exchange, path.contains("..") ? null : new File(server.siteRoot(), path.substring(1)));
        });
    }
}
