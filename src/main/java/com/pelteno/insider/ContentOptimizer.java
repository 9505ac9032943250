package com.pelteno.insider;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Looks up values that ContentHelper saved: getContent in the contents, getOptimized in the
 * passive variables. While test contents are stored ("test_contents" names their key), they are
 * read instead. An entry { "name", "data_type", "value", "variant_id" } matches on name and type,
 * and its value must have the fallback's type; otherwise the fallback is returned. A match is
 * recorded as a "content_view" event.
 */
class ContentOptimizer {

    static <T> T getContent(PayloadBuilder payloadBuilder, SharedPreferences prefs, String name, T fallback, ContentOptimizerDataType dataType) throws Exception {
        return find(payloadBuilder, prefs, "contents", name, fallback, dataType);
    }

    static <T> T getOptimized(PayloadBuilder payloadBuilder, SharedPreferences prefs, String name, T fallback, ContentOptimizerDataType dataType) throws Exception {
        return find(payloadBuilder, prefs, "passive_variables", name, fallback, dataType);
    }

    @SuppressWarnings("unchecked")
    private static <T> T find(PayloadBuilder payloadBuilder, SharedPreferences prefs, String key, String name, T fallback, ContentOptimizerDataType dataType) throws Exception {
        String source = prefs.contains("test_contents") ? prefs.getString(prefs.getString("test_contents", ""), "[]") : prefs.getString(key, "[]");
        JSONArray entries = new JSONArray(source);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            Object value = entry.opt("value");
            if (entry.optString("name").equals(name) && entry.optString("data_type").equalsIgnoreCase(dataType.name())
                    && fallback != null && fallback.getClass().isInstance(value)) {
                Map<String, Object> parameters = new HashMap<>();
                parameters.put("name", name);
                parameters.put("variant_id", entry.opt("variant_id"));
                payloadBuilder.addEvent(new InsiderEvent("content_view").addParameters(parameters));
                return (T) value;
            }
        }
        return fallback;
    }
}
