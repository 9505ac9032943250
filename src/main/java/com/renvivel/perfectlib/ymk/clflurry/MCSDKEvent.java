package com.renvivel.perfectlib.ymk.clflurry;

import com.renvivel.common.utility.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A usage event of the SDK; sending it logs it.
 */
abstract class MCSDKEvent {
    private final String name;
    final Map<String, String> params = new LinkedHashMap<>();

    MCSDKEvent(String name) {
        this.name = name;
    }

    public final void send() {
        Log.d("MCSDKEvent", name + " " + params);
    }
}
