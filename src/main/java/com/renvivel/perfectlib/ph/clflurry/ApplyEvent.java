package com.renvivel.perfectlib.ph.clflurry;

/**
 * The event of an apply and where it happened.
 */
public final class ApplyEvent {
    private ApplyEvent() {
    }

    public enum SourceType {
        LIVE_CAM,
        PHOTO_EDITING
    }
}
