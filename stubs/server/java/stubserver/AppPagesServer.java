package stubserver;

import java.io.File;

/**
 * Stand-in for the app's web pages (stub server, test code). GET /app/NAME sends the file NAME of
 * the site root's app folder: the about us, statement, terms and friendly reminder pages of each
 * language (NAME_LAN.html, as the links in strings_language.xml name them) and the reminder
 * picture. GET / on the chat host sends chat/index.html, the chat page; / on any other host goes
 * on to the site API. Add it to a server with AppPagesServer.route(server).
 */
public class AppPagesServer {
    public static final String CHAT_HOST = "chat-staging.example";

    public static void route(StubSiteServer server) {
        File chat = new File(server.siteRoot(), "chat/index.html");
        server.routeFolder("/app/", new File(server.siteRoot(), "app"));
        server.route("/", exchange -> {
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host != null && host.split(":")[0].equals(CHAT_HOST)) {
                StubSiteServer.sendFile(exchange, chat);
            } else {
                server.siteApi(exchange);
            }
        });
    }
}
