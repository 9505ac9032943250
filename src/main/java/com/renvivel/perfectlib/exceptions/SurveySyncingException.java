package com.renvivel.perfectlib.exceptions;

/**
 * The skin care survey is being synced.
 */
public final class SurveySyncingException extends RuntimeException {
    public SurveySyncingException() {
        super("The skin care recommendation is being synced.");
    }
}
