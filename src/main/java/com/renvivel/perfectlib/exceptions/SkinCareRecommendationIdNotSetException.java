package com.renvivel.perfectlib.exceptions;

/**
 * No skin care recommendation ID was configured.
 */
public final class SkinCareRecommendationIdNotSetException extends RuntimeException {
    public SkinCareRecommendationIdNotSetException(String message) {
        super(message);
    }
}
