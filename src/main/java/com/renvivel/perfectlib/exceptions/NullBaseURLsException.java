package com.renvivel.perfectlib.exceptions;

/**
 * The skin care setting has no base URLs.
 */
public final class NullBaseURLsException extends RuntimeException {
    public NullBaseURLsException(String message) {
        super(message);
    }
}
