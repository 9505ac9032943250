package com.renvivel.perfectlib.exceptions;

/**
 * A module of the SDK, or its models, could not be loaded.
 */
public final class ModuleLoadFailedException extends RuntimeException {
    public ModuleLoadFailedException(String message) {
        super(message);
    }

    public ModuleLoadFailedException(Throwable cause) {
        super(cause);
    }
}
