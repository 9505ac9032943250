/*
 * Holds shared Gson instances. One of them uses a String adapter that writes empty strings as
 * null, so those fields are dropped on output.
 */
package com.renvivel.common.gson;

import com.renvivel.thirdparty.com.google.gson.Gson;
import com.renvivel.thirdparty.com.google.gson.GsonBuilder;
import com.renvivel.thirdparty.com.google.gson.TypeAdapter;
import com.renvivel.thirdparty.com.google.gson.stream.JsonReader;
import com.renvivel.thirdparty.com.google.gson.stream.JsonToken;
import com.renvivel.thirdparty.com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class GsonHelper {
    /**
     * One shared Gson; it is thread-safe.
     */
    public static final Gson GSON = new Gson();
    /**
     * Leaves out fields holding an empty string, as it leaves out nulls: {"a":"","b":"x"} is
     * written {"b":"x"}.
     */
    public static final Gson GSON_NO_EMPTY_STRING = new GsonBuilder().registerTypeAdapter(String.class, new TypeAdapter<String>() {
        @Override
        public void write(JsonWriter out, String value) throws IOException {
            // Writing null drops the field, because a default GsonBuilder does not serialize
            // nulls.
            if (value == null || value.isEmpty()) {
                out.nullValue();
            } else {
                out.value(value);
            }
        }

        @Override
        public String read(JsonReader in) throws IOException {
            // JSON null is read as a Java null. An empty string is not converted on read, so ""
            // reads back as "".
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            // nextString also accepts a JSON number and returns its text.
            return in.nextString();
        }
    }).create();

    private GsonHelper() {
    }
}
