/*
 * Stand-in for the ADN ad server (an ad service, not rebuilt): an HTTP server on 127.0.0.1, on a
 * port it picks, that keeps every request it receives (diagnostics, tracker hits) and answers with
 * the files a run puts on it, 404 for any other GET and 200 for any other POST.
 */
package io.adn.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AdServer {

    /** One request as received. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String body;

        Request(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (body.isEmpty() ? "" : " " + body);
        }
    }

    private final HttpServer server;
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();

    private AdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            synchronized (requests) {
                requests.add(new Request(exchange.getRequestMethod(), path, body));
                requests.notifyAll();
            }
            byte[] file = files.get(exchange.getRequestURI().getPath());
            int code = file != null ? 200 : "POST".equals(exchange.getRequestMethod()) ? 200 : 404;
            byte[] out = file != null ? file : new byte[0];
            if (file != null) exchange.getResponseHeaders().set("Content-Type", types.get(exchange.getRequestURI().getPath()));
            exchange.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
    }

    public static AdServer start() throws IOException {
        return new AdServer();
    }

    /** The base URL, http://127.0.0.1:PORT */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void serve(String path, String contentType, byte[] content) {
        files.put(path, content);
        types.put(path, contentType);
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Waits up to timeoutMs for at least count requests; returns them all. */
    public List<Request> awaitRequests(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (requests) {
            while (requests.size() < count && System.currentTimeMillis() < end) {
                requests.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
