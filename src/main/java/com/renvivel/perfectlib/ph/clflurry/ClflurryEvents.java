package com.renvivel.perfectlib.ph.clflurry;

/**
 * The events of a try-on and where it happened.
 */
public final class ClflurryEvents {
    private ClflurryEvents() {
    }

    public enum ClflurrySource {
        LIVE_CAM,
        PHOTO_EDITING
    }
}
