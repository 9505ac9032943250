/*
 * Wraps the list of shade finder product sets from a recommendation. Lombok's @Getter generates
 * getProductSets(), which returns the stored list reference.
 */
package com.renvivel.perfectlib;

import lombok.Getter;

import java.util.List;

/**
 * The shade finder recommendation result.
 * @see #getProductSets()
 */
@Getter
public final class ShadeFinderRecommendationResult implements RecommendationResult {
    private final List<ShadeFinderProductSet> productSets;

    ShadeFinderRecommendationResult(List<ShadeFinderProductSet> productSets) {
        this.productSets = productSets;
    }
}
