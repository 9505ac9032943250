package com.renvivel.perfectlib.makeupcam.template;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TemplatePaths {
    private TemplatePaths() {
    }

    /**
     * A JSON array of strings as a list: "[\"a\",\"b\"]" gives [a, b]; empty or malformed text
     * gives an empty list.
     */
    public static List<String> jsonStringToStringList(String json) {
        try {
            final JSONArray array = new JSONArray(json);
            final List<String> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); ++i) {
                list.add(array.getString(i));
            }
            return list;
        } catch (JSONException | NullPointerException e) {
            return Collections.emptyList();
        }
    }
}
