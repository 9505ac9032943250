/*
 * Turns a response body string into a typed object; GsonConverter does this with a Gson instance
 * and a TypeToken.
 */
package com.renvivel.common.network;

import com.renvivel.thirdparty.com.google.gson.Gson;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;

/**
 * Turns a response body into the response object.
 */
public interface ResponseConverter<T> {
    T convert(String body) throws Exception;

    final class GsonConverter<T> implements ResponseConverter<T> {
        private final Gson gson;
        private final TypeToken<T> typeToken;

        public GsonConverter(Gson gson, TypeToken<T> typeToken) {
            this.gson = gson;
            this.typeToken = typeToken;
        }

        @Override
        public T convert(String body) {
            // The TypeToken keeps the full generic type, so a body parsed as List<Foo> gives Foo
            // elements rather than raw maps.
            return gson.fromJson(body, typeToken.getType());
        }
    }
}
