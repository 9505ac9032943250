/* Stand-in for the shade finder / skin care SDK's licence server: a loopback HTTP server that refuses every licence; see README. */
package com.renvivel.licenseserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers every licence request with 403 and no service, so PerfectLib's enabled functionalities
 * stay empty; the SDK's other requests (content, settings) are refused alike, as the server serves
 * only licensed apps. The SDK finds it through the setting perfectlib.server.
 */
public final class LicenseServerStandIn {
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public LicenseServerStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            final byte[] body = "{\"status\":\"refused\",\"message\":\"No valid license for this app.\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return this;
    }

    /** What perfectlib.server is set to. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The path and query of each request received, in order. */
    public List<String> requests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }
}
