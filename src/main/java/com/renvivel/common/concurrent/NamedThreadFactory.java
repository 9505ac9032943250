/*
 * Thread factory that numbers the threads it creates, using a per-factory counter.
 */
package com.renvivel.common.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each thread it makes "name-N", N counting from 1.
 */
public final class NamedThreadFactory implements ThreadFactory {
    private final String name;
    private final AtomicInteger count = new AtomicInteger();

    private NamedThreadFactory(String name) {
        this.name = name;
    }

    public static ThreadFactory withName(String name) {
        return new NamedThreadFactory(name);
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // incrementAndGet starts the numbering at 1, and the atomic counter keeps numbers unique
        // across threads. For example, withName("io") gives "io-1", then "io-2".
        return new Thread(runnable, name + "-" + count.incrementAndGet());
    }
}
