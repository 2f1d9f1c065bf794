package com.vallania.stubs;

import com.sun.net.httpserver.HttpExchange;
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

/**
 * Stand-in for the ad SDK's media host and tracking server (not rebuilt): on 127.0.0.1, on a port
 * it picks, it serves the files the run puts on it (GET) and keeps every event posted to /track.
 * The run points the SDK at it through the settings' trackUrl and the URLs in its ad responses.
 */
public final class AdMediaServer implements AutoCloseable {
  private final HttpServer server;
  private final Map<String, byte[]> files = new ConcurrentHashMap<>();
  private final List<String> events = new ArrayList<>();
  private final List<String> served = new ArrayList<>();

  public AdMediaServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /** Serves body at path (such as "/media/video.mp4"). */
  public void putFile(String path, byte[] body) {
    files.put(path, body);
  }

  public String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  /** The events posted to /track so far, in order (JSON text). */
  public synchronized List<String> events() {
    return new ArrayList<>(events);
  }

  /** The paths served so far, in order. */
  public synchronized List<String> served() {
    return new ArrayList<>(served);
  }

  /** Waits until count events came, or timeoutMs passed; returns them. */
  public synchronized List<String> awaitEvents(int count, long timeoutMs) throws InterruptedException {
    long end = System.currentTimeMillis() + timeoutMs;
    while (events.size() < count && System.currentTimeMillis() < end) {
      wait(Math.max(1, end - System.currentTimeMillis()));
    }
    return new ArrayList<>(events);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    byte[] answer;
    int code = 200;
    if ("POST".equals(exchange.getRequestMethod()) && path.equals("/track")) {
      String body;
      try (InputStream in = exchange.getRequestBody()) {
        body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      synchronized (this) {
        events.add(body);
        notifyAll();
      }
      answer = "{}".getBytes(StandardCharsets.UTF_8);
    } else if (files.containsKey(path)) {
      answer = files.get(path);
      synchronized (this) {
        served.add(path);
      }
    } else {
      code = 404;
      answer = new byte[0];
    }
    exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(answer);
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
