package com.pelteno.insider;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * Sends the stop payload that storeSessionData kept, when the regular stop request has not
 * cleared it by then (e.g. the process was about to die). Nothing is sent once the app is back
 * in front.
 */
class SessionPayloadWorker implements Runnable {

    static volatile Future<?> pending;

    private final Context context;

    SessionPayloadWorker(Context context) {
        this.context = context;
    }

    static void cancel(Context context) {
        Future<?> task = pending;
        if (task != null) {
            task.cancel(false);
        }
        pending = null;
    }

    @Override
    public void run() {
        SharedPreferences prefs = PrefsHelper.getSharedPreferences(context, "Insider");
        String key = StoredKey.STORED_LATEST_SESSION_DATA.getKey();
        JSONObject payload = JsonUtils.parseJson(prefs.getString(key, null));
        if (!SdkConfig.appInBackground || payload == null) {
            return;
        }
        prefs.edit().remove(key).apply();
        new RequestHandler(context).sendStop(payload, null);
    }
}
