/*
 * Usage event MCSDK_Create_Functionality; the "functionality" parameter holds the feature as its
 * lower-case enum name, for example NECKLACE gives "necklace".
 */
package com.renvivel.perfectlib.ymk.clflurry;

public final class MCSDKCreateFunctionalityEvent extends MCSDKEvent {
    public enum Functionality {
        SHADE_FINDER,
        SKINCARE,
        MAKEUP,
        NECKLACE,
        NAILS,
        RING,
        BRACELET,
        JEWELRY
    }

    public MCSDKCreateFunctionalityEvent(Functionality functionality) {
        super("MCSDK_Create_Functionality");
        params.put("functionality", functionality.name().toLowerCase(java.util.Locale.US));
    }
}
