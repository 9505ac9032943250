package com.renvivel.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Objects;

/**
 * The SDK's hold on the application: its context, and the main thread that callbacks are posted to.
 */
public final class PfCommons {
    private static volatile Context applicationContext;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private PfCommons() {
    }

    /**
     * Keeps the application context of the given context; called once by PerfectLib.init.
     */
    public static void init(Context context) {
        applicationContext = Objects.requireNonNull(context, "context can't be null").getApplicationContext();
    }

    public static Context getApplicationContext() {
        return Objects.requireNonNull(applicationContext, "PfCommons.init() must be called first.");
    }

    /**
     * Runs the task on the main thread, later, even when called from the main thread.
     */
    public static void post(Runnable task) {
        MAIN.post(task);
    }

    /**
     * Runs the task on the main thread: at once when called there, else later.
     */
    public static void runOnUiThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            post(task);
        }
    }
}
