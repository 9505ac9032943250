/*
 * Both save methods overwrite the whole JSON text stored under a fixed key, so the last answer
 * saved wins. trackContents writes nothing to storage and only adds an event to the payload.
 */
package com.pelteno.insider;

import android.content.Context;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the content-optimizer lists of the session-start answer in the "Insider" preferences,
 * where ContentOptimizer reads them, and records which variants the session received.
 */
class ContentHelper {

    static void savePassiveVariables(Context context, JSONArray passiveVariables) {
        // apply writes to disk in the background, but the in-memory SharedPreferences already hold
        // the new string, so a later read by ContentOptimizer sees it.
        PrefsHelper.getSharedPreferences(context, "Insider").edit().putString("passive_variables", passiveVariables.toString()).apply();
    }

    static void saveContents(Context context, JSONArray contents) {
        PrefsHelper.getSharedPreferences(context, "Insider").edit().putString("contents", contents.toString()).apply();
    }

    static void trackContents(PayloadBuilder payloadBuilder, JSONArray contents) throws Exception {
        JSONArray variantIds = new JSONArray();
        for (int i = 0; i < contents.length(); i++) {
            JSONObject content = contents.optJSONObject(i);
            // Entries that are not objects, or that have no variant_id, are skipped. For example,
            // [{"variant_id":7},"x",{}] gives [7].
            if (content != null && content.has("variant_id")) {
                variantIds.put(content.get("variant_id"));
            }
        }
        // The event is added even when no IDs were found, in which case it carries an empty list.
        payloadBuilder.addEvent(new InsiderEvent("contents_received").addParameters(Collections.singletonMap("variant_ids", variantIds)));
    }
}
