/*
 * Usage event MCSDK_Get_Recommendation; its "type" parameter holds the lower-case type name, such
 * as "skincare".
 */
package com.renvivel.perfectlib.ymk.clflurry;

public final class MCSDKGetRecommendationEvent extends MCSDKEvent {
    public enum Type {
        SHADE_FINDER,
        SKINCARE
    }

    public MCSDKGetRecommendationEvent(Type type) {
        super("MCSDK_Get_Recommendation");
        params.put("type", type.name().toLowerCase(java.util.Locale.US));
    }
}
