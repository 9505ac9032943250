/*
 * Usage event MCSDK_Skincare_Detect_Complete; its "features" parameter holds the detected features
 * joined with commas.
 */
package com.renvivel.perfectlib.ymk.clflurry;

import java.util.List;

public final class MCSDKSkincareDetectCompleteEvent extends MCSDKEvent {
    public MCSDKSkincareDetectCompleteEvent(List<String> features) {
        super("MCSDK_Skincare_Detect_Complete");
        params.put("features", String.join(",", features));
    }
}
