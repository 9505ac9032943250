package com.renvivel.perfectlib.internal;

/**
 * Ends a cancelled task; its caller gets no callback for it.
 */
public final class SkipCallbackException extends RuntimeException {
    public SkipCallbackException(String message) {
        super(message);
    }
}
