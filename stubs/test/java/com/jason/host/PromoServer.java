package com.jason.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the maker's promotion page server, on 127.0.0.1 at a free port. The splash asks
 * /promo.html with HEAD whether a promotion runs; this server answers "show: 1", so the splash
 * loads the page in its web view. The app is pointed at it through the system property
 * welcome.promo_url (see pageUrl()).
 */
public class PromoServer implements AutoCloseable {
    /** The system property WelcomeActivity takes its promo page URL from. */
    public static final String PROPERTY = "welcome.promo_url";
    private final HttpServer server;

    public PromoServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/promo.html", this::page);
        server.start();
    }

    /** The page URL without its language value, as the app's setting takes it. */
    public String pageUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/promo.html?language=";
    }

    private void page(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("show", "1");
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
