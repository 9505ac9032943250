package com.pelteno.insider;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Shared executors of the SDK. Their threads are daemons, so they never keep a process alive.
 */
enum ThreadPools {
    /**
     * Requests, callbacks and periodic jobs (flush, log upload, backup stop).
     */
    BACKGROUND(4);

    private final ScheduledExecutorService executor;

    ThreadPools(int threads) {
        executor = Executors.newScheduledThreadPool(threads, runnable -> {
            Thread thread = new Thread(runnable, "insider-" + name().toLowerCase());
            thread.setDaemon(true);
            return thread;
        });
    }

    ScheduledExecutorService getExecutor() {
        return executor;
    }
}
