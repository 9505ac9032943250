package com.pelteno.insider;

import org.json.JSONObject;

/**
 * The app's listener for SDK callbacks, set with Insider.registerInsiderCallback.
 */
public interface InsiderCallback {

    void doAction(JSONObject data, InsiderCallbackType callbackType);
}
