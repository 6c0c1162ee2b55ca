package com.belvodor.lagudidikempotlengkap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The web for the tests: the example.com hosts of the shipped playlists, which
 * src/test/resources/hosts points at 127.0.0.1, served on port 80 by the JDK's server.
 */
final class Web implements AutoCloseable {
    /**
     * The handler runs on server threads while the test reads the list, which is why a concurrent
     * list is used.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Object[]> pages = new ConcurrentHashMap<>();
    private final HttpServer server;

    Web() throws IOException {
        // Binding port 80 needs the right to use a privileged port. A backlog of 0 leaves the
        // queue length to the system.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                requests.add(path);
                Object[] page = pages.get(path);
                // Each page is stored as status, content type and body, in that order.
                byte[] body = page == null ? new byte[0] : (byte[]) page[2];
                if (page != null) {
                    exchange.getResponseHeaders().set("Content-Type", (String) page[1]);
                }
                // A length of -1 tells HttpServer there is no body, so both 404s and empty pages
                // send none.
                exchange.sendResponseHeaders(page == null ? 404 : (Integer) page[0], body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
    }

    /** Answers GET path with the body; any other path is a 404. */
    Web serve(String path, int status, String contentType, byte[] body) {
        pages.put(path, new Object[] {status, contentType, body});
        return this;
    }

    @Override
    public void close() {
        // Stopping with no delay frees port 80 at once, so the next test can bind it again.
        server.stop(0);
    }
}
