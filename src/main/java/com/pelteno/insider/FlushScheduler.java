package com.pelteno.insider;

import android.content.Context;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Flushes periodically while a session runs: the events collected so far go out as a flush
 * payload, then a flush start request refreshes the session's answer. The interval (seconds,
 * 60 unless an answer set another) is kept in the "Insider" preferences.
 */
class FlushScheduler {

    private static ScheduledFuture<?> task;

    static synchronized void schedule(Context context) {
        cancel();
        long interval = PrefsHelper.getSharedPreferences(context, "Insider").getInt("data_flushing_time_interval", 60);
        task = ThreadPools.BACKGROUND.getExecutor().scheduleWithFixedDelay(() -> {
            try {
                InsiderCore core = Insider.Instance.insiderCore;
                core.stopSessionWithCallback(SessionStopReason.SESSION_STOP_REQUEST_REASON_FLUSH, null);
                core.sendSessionStartRequest(SessionStartReason.SESSION_START_REQUEST_REASON_FLUSH, null);
            } catch (Exception e) {
                Insider.Instance.putException(e);
            }
        }, interval, interval, TimeUnit.SECONDS);
    }

    static synchronized void cancel() {
        if (task != null) {
            task.cancel(false);
            task = null;
        }
    }

    /**
     * Applies from the next schedule. Zero or less is ignored.
     */
    static void setInterval(Context context, int seconds) {
        if (seconds > 0) {
            PrefsHelper.getSharedPreferences(context, "Insider").edit().putInt("data_flushing_time_interval", seconds).apply();
        }
    }
}
