/*
 * Test HTTP server shared by the test classes. The first url() call starts it on a free loopback
 * port, and it answers each path with the bytes stored under it in files. stop() clears the
 * server, so a later url() call starts a new one.
 */
package com.solridor.wifi.password;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Serves the tests' files from 127.0.0.1: a path answers what was put under it, others 404. */
class LocalServer {

    static final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private static HttpServer server;

    static String url(String path) throws IOException {
        if (server == null) {
            // Port 0 asks the system for any free port, which url() then reads back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                byte[] body = files.get(exchange.getRequestURI().getPath());
                // For a missing path, -1 tells the server no body follows the 404.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null)
                    exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static void stop() {
        if (server != null)
            server.stop(0);
        server = null;
    }
}
