package com.renvivel.perfectlib.exceptions;

/**
 * The SKU is not known.
 */
public final class SkuNotFoundException extends RuntimeException {
    public SkuNotFoundException(String message) {
        super(message);
    }
}
