package com.zendalia.ssp;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: an HTTP server on 127.0.0.1 that answers a path set in {@link #routes} with its bytes and
 * every other path with one body, and records the requests.
 */
public final class FakeAdServer implements AutoCloseable {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final List<String> bodies = new CopyOnWriteArrayList<>();
    public final Map<String, byte[]> routes = new ConcurrentHashMap<>();
    public volatile int status = 200;
    public volatile long delayMillis;
    private final HttpServer server;
    private volatile String body;

    public FakeAdServer(String body) throws IOException {
        this.body = body;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = exchange.getRequestBody().read(buffer)) != -1; ) {
                received.write(buffer, 0, n);
            }
            bodies.add(new String(received.toByteArray(), StandardCharsets.UTF_8));
            byte[] bytes = routes.get(exchange.getRequestURI().getPath());
            if (bytes == null) {
                bytes = this.body.getBytes(StandardCharsets.UTF_8);
            }
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty("ssp.api.base", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
        System.clearProperty("ssp.api.base");
    }
}
