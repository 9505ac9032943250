package com.pelteno.insider;

import org.json.JSONObject;

/**
 * One entry of a session-start answer's "inapps" array, e.g. { "inapp_id": 7, "variant_id": 1,
 * "trigger_event": "cart_view", "trigger_count": 2, "delay_ms": 500, "frequency_cap": 3,
 * "text": "..." } plus the flags "remove_current", "ignore_disabled" and "new_activity".
 */
class InAppMessage {

    private final JSONObject json;

    InAppMessage(JSONObject json) {
        this.json = json;
    }

    int getInappId() {
        return json.optInt("inapp_id");
    }

    int getVariantId() {
        return json.optInt("variant_id");
    }

    String getTriggerEvent() {
        return json.optString("trigger_event");
    }

    /**
     * How many times the trigger event must happen for each display, at least one.
     */
    int getExpectedTriggerCount() {
        return Math.max(1, json.optInt("trigger_count", 1));
    }

    long getDelay() {
        return json.optLong("delay_ms", 0);
    }

    /**
     * Most displays on this install; zero means no cap.
     */
    int getFrequencyCap() {
        return json.optInt("frequency_cap", 0);
    }

    String getText() {
        return json.optString("text");
    }

    /**
     * The in-app on screen is removed before this one is shown.
     */
    boolean shouldRemoveCurrentInapp() {
        return json.optBoolean("remove_current");
    }

    /**
     * Shown even while in-app messages are disabled.
     */
    boolean ignoresDisabledState() {
        return json.optBoolean("ignore_disabled");
    }

    /**
     * Shown in the in-app activity rather than over the current one.
     */
    boolean opensNewActivity() {
        return json.optBoolean("new_activity");
    }
}
