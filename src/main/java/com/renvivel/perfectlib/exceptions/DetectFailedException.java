/*
 * Unchecked exception that carries only a message, for a failed face detection.
 */
package com.renvivel.perfectlib.exceptions;

/**
 * No face was found.
 */
public final class DetectFailedException extends RuntimeException {
    public DetectFailedException(String message) {
        super(message);
    }
}
