/*
 * Usage event MCSDK_Recommend_Product, carrying the lower-case type and the product guids joined
 * with commas, for example ["a","b"] gives "a,b".
 */
package com.renvivel.perfectlib.ymk.clflurry;

import java.util.List;

public final class MCSDKRecommendProductEvent extends MCSDKEvent {
    public enum Type {
        SHADE_FINDER,
        SKINCARE
    }

    public MCSDKRecommendProductEvent(List<String> productGuids, Type type) {
        super("MCSDK_Recommend_Product");
        params.put("type", type.name().toLowerCase(java.util.Locale.US));
        params.put("products", String.join(",", productGuids));
    }
}
