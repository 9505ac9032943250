package com.renvivel.perfectlib.ph.clflurry;

/**
 * The event of a try-on's use and where it happened.
 */
public final class VtoUsageEvent {
    private VtoUsageEvent() {
    }

    public enum Source {
        LIVE_CAM,
        PHOTO_EDITING
    }
}
