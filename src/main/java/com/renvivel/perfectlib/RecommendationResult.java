package com.renvivel.perfectlib;

/**
 * Recommendation results
 */
public interface RecommendationResult
{

}
