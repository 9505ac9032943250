package com.renvivel.perfectlib.exceptions;

/**
 * The survey has no answers yet.
 */
public final class NoSurveyResultException extends RuntimeException {
    public NoSurveyResultException() {
        super("The survey has no result.");
    }
}
