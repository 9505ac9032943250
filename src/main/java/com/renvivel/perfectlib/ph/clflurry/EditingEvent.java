package com.renvivel.perfectlib.ph.clflurry;

/**
 * The event of a photo edit and where it happened.
 */
public final class EditingEvent {
    private EditingEvent() {
    }

    public enum EditingSource {
        LIVE_CAM,
        PHOTO_EDITING
    }
}
