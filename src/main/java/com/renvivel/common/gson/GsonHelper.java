package com.renvivel.common.gson;

import com.renvivel.thirdparty.com.google.gson.Gson;

public final class GsonHelper {
    /**
     * One shared Gson; it is thread-safe.
     */
    public static final Gson GSON = new Gson();

    private GsonHelper() {
    }
}
