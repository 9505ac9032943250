package com.renvivel.common.concurrent;

import android.os.Looper;

/**
 * Thread checks of the SDK's API and the hand-off of exceptions thrown by callers' callbacks.
 */
public final class Threads {
    private Threads() {
    }

    public static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public static void assertMainThread() {
        if (!isMainThread()) {
            throw new IllegalStateException("Must be called on the main thread. thread=" + Thread.currentThread().getName());
        }
    }

    public static void assertWorkerThread() {
        if (isMainThread()) {
            throw new IllegalStateException("Must not be called on the main thread.");
        }
    }

    /**
     * Hands the exception to the current thread's uncaught exception handler, as if it had not
     * been caught.
     */
    public static void dispatchUncaughtException(Throwable ex) {
        final Thread thread = Thread.currentThread();
        thread.getUncaughtExceptionHandler().uncaughtException(thread, ex);
    }
}
