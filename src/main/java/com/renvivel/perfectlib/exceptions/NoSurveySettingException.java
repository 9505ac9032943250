package com.renvivel.perfectlib.exceptions;

/**
 * The skin care survey setting has not been synced yet.
 */
public final class NoSurveySettingException extends RuntimeException {
    public NoSurveySettingException() {
        super("No skin care survey setting. Sync the recommendation first.");
    }
}
