package com.renvivel.common.guava;

import com.renvivel.common.utility.Unchecked;
import com.renvivel.thirdparty.com.google.common.util.concurrent.Uninterruptibles;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Helpers for futures.
 */
public final class MoreFutures {
    private MoreFutures() {
    }

    /**
     * Waits for the value through interrupts; a failure is thrown as it was, unwrapped.
     */
    public static <T> T getUninterruptibly(Future<T> future) {
        try {
            return Uninterruptibles.getUninterruptibly(future);
        } catch (ExecutionException e) {
            throw Unchecked.of(e.getCause());
        }
    }
}
