package com.milalor.recordserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * STAND-IN for the device-signal SDK's record server (not available): an HTTPS server on
 * 127.0.0.1 on a free port. It keeps every request it receives and answers each with a new token,
 * {"t": "..."}. Its certificate (record-server.p12, for 127.0.0.1) is made by keytool when stubs
 * is built and is never committed; {@link #clientSocketFactory()} trusts that certificate alone.
 * A test may have the next answers carry another status or an x-qsd header.
 */
public final class RecordServer implements AutoCloseable {
    private static final char[] PASSWORD = "record-server".toCharArray();

    /** One request as received. */
    public static final class Received {
        public final String method;
        public final String path;
        public final String retryNum;
        public final String body;
        public final int status;
        public final String token;

        Received(String method, String path, String retryNum, String body, int status, String token) {
            this.method = method;
            this.path = path;
            this.retryNum = retryNum;
            this.body = body;
            this.status = status;
            this.token = token;
        }

        public JSONObject json() throws Exception {
            return new JSONObject(body);
        }

        /** The body's "payload" (Base64 of gzip of the report), decoded to its JSON text. */
        public String payload() throws Exception {
            byte[] zipped = Base64.getMimeDecoder().decode(json().getString("payload"));
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
    }

    private final HttpsServer server;
    private final SSLContext serverContext;
    private final KeyStore keyStore;
    private final List<Received> received = new ArrayList<>();
    private final Deque<Integer> statuses = new ArrayDeque<>();
    private int skip;

    private RecordServer() throws Exception {
        keyStore = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = RecordServer.class.getResourceAsStream("record-server.p12")) {
            if (in == null) throw new IllegalStateException("record-server.p12 missing: build stubs first");
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, PASSWORD);
        serverContext = SSLContext.getInstance("TLS", "SunJSSE");
        serverContext.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            int status;
            int qsd;
            synchronized (this) {
                Integer next = statuses.poll();
                status = next == null ? 200 : next;
                qsd = skip;
                skip = 0;
            }
            String token = status == 200 ? UUID.randomUUID().toString() : null;
            Received r = new Received(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestHeaders().getFirst("X-Retry-Num"), new String(body, StandardCharsets.UTF_8), status, token);
            synchronized (this) {
                received.add(r);
                notifyAll();
            }
            byte[] answer = (token == null ? "{}" : "{\"t\":" + JSONObject.quote(token) + "}").getBytes(StandardCharsets.UTF_8);
            if (qsd > 0) exchange.getResponseHeaders().add("x-qsd", String.valueOf(qsd));
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    public static RecordServer start() throws Exception {
        return new RecordServer();
    }

    /** The record URL to point the SDK at (its setting milalor.record.url). */
    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/v1/record";
    }

    /** A socket factory that trusts this server's certificate and no other. */
    public SSLSocketFactory clientSocketFactory() throws Exception {
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(null, trust.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    /** The next answers carry these statuses (a status other than 200 carries no token). */
    public synchronized void answerNext(int... codes) {
        for (int code : codes) statuses.add(code);
    }

    /** The next answer asks the client to skip this many pending requests (x-qsd). */
    public synchronized void askToSkip(int count) {
        skip = count;
    }

    public synchronized List<Received> received() {
        return new ArrayList<>(received);
    }

    /** Waits until count requests came, or millis passed; returns those received. */
    public synchronized List<Received> await(int count, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (received.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return new ArrayList<>(received);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
