package com.renvivel.perfectlib.exceptions;

/**
 * The look is not downloaded.
 */
public final class LookNotFoundException extends RuntimeException {
    public LookNotFoundException(String message) {
        super(message);
    }
}
