package com.pelteno.insider;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers which recommendation each recommended product came from, so that buying one is
 * tagged as a "recommendation_purchase" event.
 */
class ProductManager {

    private final Map<String, Integer> recommendedProducts = new ConcurrentHashMap<>();

    void addRecommendedProduct(int recommendationId, InsiderProduct product) {
        recommendedProducts.put(product.getProductID(), recommendationId);
    }

    boolean isRecommended(String productID) {
        return recommendedProducts.containsKey(productID);
    }

    /**
     * A product is attributed to its recommendation once.
     */
    void onProductPurchased(InsiderProduct product) {
        Integer recommendationId = recommendedProducts.remove(product.getProductID());
        if (recommendationId != null) {
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("recommendation_id", recommendationId);
            parameters.put("product_id", product.getProductID());
            Insider.Instance.tagEvent("recommendation_purchase").addParameters(parameters).build();
        }
    }
}
