package com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager;

import com.renvivel.thirdparty.com.google.gson.Gson;

/**
 * Base of the server's JSON responses.
 */
public abstract class GsonBaseResponse {
    public static final Gson GSON = new Gson();
}
