package com.renvivel.common.utility;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request's URL and its parameters, sent as the query string.
 */
public final class HttpRequest {
    private final String url;
    private final Map<String, String> params = new LinkedHashMap<>();

    public HttpRequest(String url) {
        this.url = url;
    }

    public void addPara(String key, String value) {
        params.put(key, value);
    }

    /**
     * The URL with each parameter appended, encoded.
     */
    public String toUrlString() {
        final Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return builder.build().toString();
    }
}
