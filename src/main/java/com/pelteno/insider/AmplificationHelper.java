package com.pelteno.insider;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Amplification keeps queued requests moving while the app is idle: once started, the request
 * queue is sent every 15 minutes. The switch is stored in the "Insider" preferences.
 */
class AmplificationHelper {

    private static ScheduledFuture<?> task;

    void setEnabled(SharedPreferences prefs, boolean enabled) {
        prefs.edit().putBoolean("amplification", enabled).apply();
    }

    void start(Context context) {
        synchronized (AmplificationHelper.class) {
            stop(context);
            task = ThreadPools.BACKGROUND.getExecutor().scheduleWithFixedDelay(() -> JsonUtils.sendQueuedRequests(context), 15, 15, TimeUnit.MINUTES);
        }
    }

    void stop(Context context) {
        synchronized (AmplificationHelper.class) {
            if (task != null) {
                task.cancel(false);
                task = null;
            }
        }
    }
}
