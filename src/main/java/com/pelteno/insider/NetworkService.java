package com.pelteno.insider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP for the SDK: every request is a JSON POST over HttpURLConnection, waiting up to 10 s to
 * connect and 10 s to read.
 */
class NetworkService {

    /**
     * One request's answer. code is -1 when no answer came; queued is raised by
     * JsonUtils.sendRequest when the request was kept for a later retry.
     */
    static class Response {
        final int code;
        final String body;
        boolean queued;

        Response(int code, String body) {
            this.code = code;
            this.body = body;
        }

        /**
         * Null unless the request succeeded (2xx), so an error answer is never read as an answer.
         */
        String getBody() {
            return code / 100 == 2 ? body : null;
        }
    }

    Response post(String endpoint, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String answer = null;
            if (in != null) {
                try (InputStream stream = in) {
                    answer = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            return new Response(code, answer);
        } catch (IOException | RuntimeException e) {
            return new Response(-1, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
