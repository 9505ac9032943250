/* Stand-in for the RUM ingest collector that the upload jobs post spans and log records to: a loopback HTTP server that records each request and answers 200. */
package com.splunk.rum.collector;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class CollectorStandIn implements AutoCloseable {

  /** One request as the collector received it. */
  public static final class Request {
    public final String path;
    public final Headers headers;
    public final byte[] body;

    Request(String path, Headers headers, byte[] body) {
      this.path = path;
      this.headers = headers;
      this.body = body;
    }
  }

  private final HttpServer server;
  private final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();

  private CollectorStandIn() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      try (InputStream in = exchange.getRequestBody()) {
        requests.add(new Request(exchange.getRequestURI().getPath(), exchange.getRequestHeaders(), in.readAllBytes()));
      }
      byte[] answer = "{}".getBytes();
      exchange.sendResponseHeaders(200, answer.length);
      exchange.getResponseBody().write(answer);
      exchange.close();
    });
    server.start();
  }

  /** Listens on a free loopback port until closed. */
  public static CollectorStandIn start() throws IOException {
    return new CollectorStandIn();
  }

  /** The ingest URL to set as the agent's endpoint. */
  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/rum";
  }

  /** The next request received, or null when none comes within five seconds. */
  public Request nextRequest() throws InterruptedException {
    return requests.poll(5, TimeUnit.SECONDS);
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
