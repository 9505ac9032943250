package com.renvivel.perfectlib;

/**
 * Input data of a recommendation.
 */
public interface RecommendationData {
}
