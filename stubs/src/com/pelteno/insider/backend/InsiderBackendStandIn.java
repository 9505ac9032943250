/* Stand-in for Insider's backend: a loopback HTTP server answering the SDK's requests (see README). */
package com.pelteno.insider.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers the SDK's POSTs on 127.0.0.1 (port chosen by the system). Point the SDK at it with
 * System.setProperty("insider.baseUrl", backend.baseUrl()). Every request is recorded in
 * requests(). Answers are computed from the request:
 * - /session/start: a session ID derived from the insider_id and the session_count, the
 *   recommendation endpoint of this server, and whatever a test put in startAnswer (e.g.
 *   "sdk_disabled", "inapps", "new_id").
 * - /session/stop, /session/flush: how many custom_events arrived.
 * - /gdpr/consent/set: stores the consent keys of the udid; /gdpr/consent/get returns them.
 * - /identity: the insider_id the identifiers map to (a name-based UUID of them), or the sent
 *   insider_id when no identifiers came.
 * - /message/center: the messages a test put in messages whose "date" (seconds) lies within the
 *   asked start_date and end_date, in order, at most "limit" of them. /recommendation: "limit"
 *   items derived from product_id. /logs: how many entries arrived.
 * - GET /link?to=url: a short link, redirected (302) to the url.
 * A test can make the backend fail (failWith: every POST is answered with that code) or hold
 * (hold: a POST is recorded, then answered, and the next one read, once the latch opens).
 */
public final class InsiderBackendStandIn {

    /** One request the SDK sent. */
    public static final class Request {
        public final String path;
        public final JSONObject body;

        Request(String path, JSONObject body) {
            this.path = path;
            this.body = body;
        }
    }

    /** Extra keys merged into each session-start answer. */
    public final Map<String, Object> startAnswer = new ConcurrentHashMap<>();
    /** The message center's messages, each with a "date" in seconds. */
    public final List<JSONObject> messages = new CopyOnWriteArrayList<>();
    public volatile int failWith;
    public volatile CountDownLatch hold;
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, JSONObject> consents = new ConcurrentHashMap<>();
    private HttpServer server;

    public InsiderBackendStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<Request> requests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        if (exchange.getRequestMethod().equals("GET") && path.equals("/link") && query != null && query.startsWith("to=")) {
            requests.add(new Request(path, new JSONObject()));
            exchange.getResponseHeaders().set("Location", URLDecoder.decode(query.substring(3), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        int code = 200;
        String answer;
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            requests.add(new Request(path, body));
            CountDownLatch latch = hold;
            if (latch != null) {
                latch.await();
            }
            JSONObject reply = failWith != 0 ? null : answer(path, body);
            if (failWith != 0) {
                code = failWith;
                reply = new JSONObject().put("error", "failing");
            } else if (reply == null) {
                code = 404;
                reply = new JSONObject().put("error", "unknown path " + path);
            }
            answer = reply.toString();
        } catch (Exception e) {
            code = 400;
            answer = "{\"error\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String path, JSONObject body) throws Exception {
        String udid = body.optString("udid");
        switch (path) {
            case "/session/start":
                JSONObject start = new JSONObject()
                        .put("session_id", uuid(body.optString("insider_id") + "/" + body.optInt("session_count")))
                        .put("sdk_disabled", false)
                        .put("smart_recommendations", new JSONObject().put("endpoint", baseUrl() + "/recommendation"));
                for (Map.Entry<String, Object> extra : startAnswer.entrySet()) {
                    start.put(extra.getKey(), extra.getValue());
                }
                return start;
            case "/session/stop":
            case "/session/flush":
                JSONArray events = body.optJSONArray("custom_events");
                return new JSONObject().put("received", events == null ? 0 : events.length());
            case "/gdpr/consent/set":
                JSONObject stored = consents.computeIfAbsent(udid, k -> new JSONObject());
                for (String key : new String[]{"gdpr_consent", "mobile_gdpr_consent"}) {
                    if (body.has(key)) {
                        stored.put(key, body.getBoolean(key));
                    }
                }
                return stored;
            case "/gdpr/consent/get":
                return consents.getOrDefault(udid, new JSONObject());
            case "/identity":
                JSONObject identifiers = body.optJSONObject("identifiers");
                Map<String, Object> sorted = new TreeMap<>();
                for (Iterator<String> keys = identifiers == null ? new JSONObject().keys() : identifiers.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    sorted.put(key, identifiers.get(key));
                }
                return new JSONObject().put("insider_id", sorted.isEmpty() ? body.optString("insider_id") : uuid(sorted.toString()));
            case "/message/center":
                JSONArray found = new JSONArray();
                for (JSONObject message : messages) {
                    long date = message.optLong("date");
                    if (found.length() < body.optInt("limit") && date >= body.optLong("start_date") && date <= body.optLong("end_date")) {
                        found.put(message);
                    }
                }
                return new JSONObject().put("messages", found).put("limit", body.optInt("limit"));
            case "/recommendation":
                JSONArray data = new JSONArray();
                String base = body.optString("product_id", "item");
                for (int i = 1; i <= body.optInt("limit"); i++) {
                    data.put(new JSONObject().put("item_id", base + "-" + i).put("name", "Product " + i).put("price", 10.0 * i).put("currency", "USD"));
                }
                return new JSONObject().put("id", Math.abs(base.hashCode() % 1000)).put("data", data);
            case "/logs":
                JSONArray logs = body.optJSONArray("logs");
                return new JSONObject().put("received", logs == null ? 0 : logs.length());
            default:
                return null;
        }
    }

    private static String uuid(String seed) {
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().toUpperCase();
    }
}
