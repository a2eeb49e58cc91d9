package stubserver;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * JUnit rule (stub server, test code) that starts StubSiteServer on ports 443 and 80 over a
 * fresh copy of stubs/site, so a test may change the site's files and call reload(), and stops
 * it afterwards. While another run on this machine holds those ports, it waits for them. The
 * server also answers as the analytics server (analytics).
 */
public class StubServerRule extends ExternalResource {
    public StubSiteServer server;
    public AnalyticsEndpoints analytics;
    private Path copy;

    @Override
    protected void before() throws Throwable {
        copy = Files.createTempDirectory("stub-site");
        copyTree(new File("stubs/site").toPath(), copy);
        server = new StubSiteServer(copy.toFile(), new File("src/main/assets/icons2018"));
        analytics = new AnalyticsEndpoints(server);
        // Another run on this machine may hold the ports for a while: wait for them.
        for (long end = System.currentTimeMillis() + 300000; ; Thread.sleep(500)) {
            try {
                server.start(443, 80);
                return;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    @Override
    protected void after() {
        server.stop();
        try (Stream<Path> paths = Files.walk(copy)) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target);
                }
            }
        }
    }
}
