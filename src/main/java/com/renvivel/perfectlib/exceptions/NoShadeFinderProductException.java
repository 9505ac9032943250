package com.renvivel.perfectlib.exceptions;

/**
 * There is no shade finder product to recommend.
 */
public final class NoShadeFinderProductException extends RuntimeException {
    public NoShadeFinderProductException(String message) {
        super(message);
    }
}
