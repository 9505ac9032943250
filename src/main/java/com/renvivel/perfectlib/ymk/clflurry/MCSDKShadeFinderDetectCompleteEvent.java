/*
 * Usage event MCSDK_ShadeFinder_Detect_Complete, which sends only its name and no parameters.
 */
package com.renvivel.perfectlib.ymk.clflurry;

public final class MCSDKShadeFinderDetectCompleteEvent extends MCSDKEvent {
    public MCSDKShadeFinderDetectCompleteEvent() {
        super("MCSDK_ShadeFinder_Detect_Complete");
    }
}
