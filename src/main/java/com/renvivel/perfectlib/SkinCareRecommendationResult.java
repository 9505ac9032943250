/*
 * Carries the recommended skin care products and an extra-info string. The constructor stores both
 * references as given, and Lombok's @Getter generates getProducts() and getExtraInfo().
 */
package com.renvivel.perfectlib;

import lombok.Getter;

import java.util.List;

/**
 * The skin care recommendation result.
 * @see #getProducts()
 */
@Getter
public final class SkinCareRecommendationResult implements RecommendationResult {

    private final List<SkinCareProduct> products;
    private final String extraInfo;

    SkinCareRecommendationResult(List<SkinCareProduct> products, String extraInfo) {
        this.products = products;
        this.extraInfo = extraInfo;
    }
}
