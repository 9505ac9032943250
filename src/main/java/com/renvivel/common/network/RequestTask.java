/*
 * Runs one HTTP request and turns its answer into a typed result. Builder pairs a provider, which
 * makes the HttpRequest, with a converter and a method. execute asks the provider for the URL only
 * at call time and sends the request. A 304 yields a null result, any other non-2xx status throws,
 * and a 2xx body is read whole as UTF-8 text and handed to the converter.
 */
package com.renvivel.common.network;

import com.renvivel.common.utility.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One HTTP request and the conversion of its answer. A status other than 2xx or 304 fails the task.
 */
public final class RequestTask<T> {
    public enum RequestMethod {
        GET
    }

    /**
     * Makes the request when the task runs.
     */
    public interface HttpRequestProvider {
        /**
         * Called on each execute, so the URL is built fresh every time; an exception here leaves
         * execute before any connection is opened.
         */
        HttpRequest get() throws Exception;
    }

    public static final class Response<T> {
        private final T result;
        private final int responseCode;

        Response(T result, int responseCode) {
            this.result = result;
            this.responseCode = responseCode;
        }

        /**
         * 304 when the server says what the request named is unchanged; the result is then null.
         */
        public int getResponseCode() {
            return responseCode;
        }

        public T getResult() {
            return result;
        }
    }

    public static final class Builder<T> {
        private final HttpRequestProvider provider;
        private final ResponseConverter<T> converter;
        private RequestMethod method = RequestMethod.GET;

        public Builder(HttpRequestProvider provider, ResponseConverter<T> converter) {
            this.provider = provider;
            this.converter = converter;
        }

        public Builder<T> setRequestMethod(RequestMethod method) {
            this.method = method;
            return this;
        }

        public RequestTask<T> build() {
            return new RequestTask<>(this);
        }
    }

    private final Builder<T> builder;

    private RequestTask(Builder<T> builder) {
        this.builder = builder;
    }

    public Response<T> execute() throws Exception {
        final HttpURLConnection connection = (HttpURLConnection) new URL(builder.provider.get().toUrlString()).openConnection();
        try {
            connection.setRequestMethod(builder.method.name());
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // This call sends the request and blocks until the status line arrives or the 15 s
            // timeout hits.
            final int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return new Response<>(null, code);
            }
            // Integer division groups statuses by hundreds: 204 gives 2 and passes, while 302
            // gives 3 and throws.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " from " + connection.getURL());
            }
            try (InputStream in = connection.getInputStream()) {
                final ByteArrayOutputStream body = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                // The whole body is buffered in memory; an empty body, such as with a 204, is
                // converted as "".
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                // The bytes are decoded as UTF-8 whatever charset the response declares.
                return new Response<>(builder.converter.convert(body.toString(StandardCharsets.UTF_8.name())), code);
            }
        } finally {
            // Also runs when the converter or the read throws.
            connection.disconnect();
        }
    }
}
