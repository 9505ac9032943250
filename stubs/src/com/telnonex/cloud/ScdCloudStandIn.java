/* Stand-in for the SCD cloud (product-device lookup, firmware-update metadata and download, telemetry: mixed data and system events): a loopback HTTP server, see README. */
package com.telnonex.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the engine's requests under /zinc/v1 from what they carry: a request whose bearer token
 * is not the accepted one gets 401; the product-device lookup derives the product device id from
 * the serial number and offers the firmware when it is newer than the version sent; the metadata
 * names the firmware's MD5 and download URL; mixed data gets the status queued for it (207 takes
 * the first record of the batch and hands the others back). Every request is recorded.
 */
public final class ScdCloudStandIn implements AutoCloseable {

  /** One request as the cloud received it. */
  public static final class Request {
    public final String method;
    public final String path;
    public final String query;
    public final String authorization;
    public final JSONObject body;
    /** When it arrived, in milliseconds of System.nanoTime. */
    public final long at = System.nanoTime() / 1_000_000;

    Request(String method, String path, String query, String authorization, JSONObject body) {
      this.method = method;
      this.path = path;
      this.query = query;
      this.authorization = authorization;
      this.body = body;
    }
  }

  private final HttpServer server;
  private final List<Request> requests = new CopyOnWriteArrayList<>();
  /** The token accepted as "Bearer <token>". */
  public volatile String acceptedToken = "token";
  /** When set, the download serves the image with its last byte changed. */
  public volatile boolean damagedDownload;
  /** The statuses of the next mixed-data answers, in order; 200 once empty. */
  public final Queue<Integer> mixedDataAnswers = new ConcurrentLinkedQueue<>();
  private volatile byte[] firmware;
  private volatile int[] firmwareVersion;

  private ScdCloudStandIn() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      try {
        answer(exchange);
      } catch (Exception e) {
        send(exchange, 500, new JSONObject().toString().getBytes());
      }
    });
    server.start();
  }

  /** Listens on a free loopback port until closed. */
  public static ScdCloudStandIn start() throws IOException {
    return new ScdCloudStandIn();
  }

  /** Scheme, host and port: the value of the engine's scd.cloudUrl setting. */
  public String baseUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** Offers a firmware image of the given version to every product. */
  public void offerFirmware(byte[] image, int major, int minor, int revision) {
    firmware = image;
    firmwareVersion = new int[] {major, minor, revision};
  }

  /** The requests received on a path ending with the given text, in order. */
  public List<Request> requests(String pathEnd) {
    return requests.stream().filter(r -> r.path.endsWith(pathEnd)).collect(Collectors.toList());
  }

  private void answer(HttpExchange exchange) throws IOException, JSONException {
    String path = exchange.getRequestURI().getPath();
    String query = exchange.getRequestURI().getQuery();
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    String text;
    try (InputStream in = exchange.getRequestBody()) {
      text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    JSONObject body = text.isEmpty() ? null : new JSONObject(text);
    requests.add(new Request(exchange.getRequestMethod(), path, query, authorization, body));

    if (!("Bearer " + acceptedToken).equals(authorization)) {
      send(exchange, 401, new JSONObject().put("statusCode", 401).toString().getBytes());
      return;
    }
    JSONObject ok = new JSONObject().put("statusCode", 0);
    if (path.startsWith("/files/") && firmware != null) {
      byte[] image = firmware.clone();
      if (damagedDownload) image[image.length - 1] ^= 0x5A;
      send(exchange, 200, image);
    } else if (path.endsWith("/productDevice")) {
      int[] sent = {body.getInt("firmware_version_major"), body.getInt("firmware_version_minor"),
          body.getInt("firmware_version_revision")};
      ok.put("product_device_id", Math.floorMod(body.getString("serial_number").hashCode(), 9000) + 1000);
      ok.put("firmware_update_available", firmware != null && newer(firmwareVersion, sent));
      send(exchange, 200, ok.toString().getBytes());
    } else if (path.contains("/firmwareUpdate") && firmware != null) {
      ok.put("firmware_md5", md5(firmware));
      ok.put("firmware_url", baseUrl() + "/files/firmware-" + path.substring(path.lastIndexOf('/') + 1) + ".bin");
      ok.put("firmware_version_major", firmwareVersion[0]);
      ok.put("firmware_version_minor", firmwareVersion[1]);
      ok.put("firmware_version_revision", firmwareVersion[2]);
      send(exchange, 200, ok.toString().getBytes());
    } else if (path.endsWith("/mixedData")) {
      Integer status = mixedDataAnswers.poll();
      if (status == null || status == 200) {
        send(exchange, 200, ok.toString().getBytes());
      } else if (status == 207) {
        JSONArray records = body.getJSONArray("mixed_data");
        JSONArray handedBack = new JSONArray();
        for (int i = 1; i < records.length(); i++) handedBack.put(records.get(i));
        exchange.getResponseHeaders().add("x-fp-error", "retry");
        send(exchange, 207, ok.put("mixed_data", handedBack).toString().getBytes());
      } else {
        send(exchange, status, new JSONObject().put("statusCode", status).toString().getBytes());
      }
    } else if (path.endsWith("/systemEvents")) {
      send(exchange, 200, ok.toString().getBytes());
    } else {
      send(exchange, 404, new JSONObject().put("statusCode", 404).toString().getBytes());
    }
  }

  private static boolean newer(int[] offered, int[] installed) {
    for (int i = 0; i < 3; i++) {
      if (offered[i] != installed[i]) return offered[i] > installed[i];
    }
    return false;
  }

  private static String md5(byte[] bytes) {
    try {
      return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
