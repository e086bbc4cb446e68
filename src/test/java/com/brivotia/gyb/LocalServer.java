/*
 * Tests fill files before asking for a path, may set stall, and call close() to let stalled
 * responses end. Each exchange runs on a pool thread, so several downloads can be in flight at
 * once.
 */
package com.brivotia.gyb;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * HTTP server on 127.0.0.1 for the download tests: serves the bodies put in files, 404 for the
 * rest. With stall set, it sends half a body and waits for close, which lets it finish.
 */
class LocalServer implements AutoCloseable {

    /**
     * Filled on the test thread and read on handler threads.
     */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Volatile so handler threads see a change made by the test.
     */
    volatile boolean stall;
    /**
     * One-shot: once counted down, every stalled exchange, including later ones, goes on at once.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer server;

    LocalServer() throws IOException {
        // Port 0 lets the system pick a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The header announces the full length even when stalled; the client then sees,
                // for example, 20000 expected and 10000 received.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                // With stall, 30000 bytes split into 15000 now and 15000 after release; without
                // stall, the whole body goes in the second write.
                int half = stall ? body.length / 2 : 0;
                out.write(body, 0, half);
                out.flush();
                try {
                    if (stall) {
                        release.await();
                    }
                    out.write(body, half, body.length - half);
                } catch (IOException | InterruptedException e) {
                    // The client went away.
                }
            }
            exchange.close();
        });
        // A cached pool keeps one stalled exchange from blocking others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static byte[] body(int size) {
        byte[] body = new byte[size];
        for (int i = 0; i < size; i++) {
            // The cast wraps, so bytes repeat 0..255.
            body[i] = (byte) i;
        }
        return body;
    }

    @Override
    public void close() {
        release.countDown();
        // Waits up to one second for open exchanges.
        server.stop(1);
    }
}
