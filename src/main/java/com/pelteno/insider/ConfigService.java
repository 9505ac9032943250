package com.pelteno.insider;

import org.json.JSONObject;

/**
 * Applies the switches of a session-start answer to the SDK settings. A missing key keeps the
 * current value.
 */
class ConfigService {

    void apply(JSONObject answer) {
        SdkConfig.inappEnabled = answer.optBoolean("inapp_enabled", SdkConfig.inappEnabled);
        SdkConfig.geofenceEnabled = answer.optBoolean("geofence_enabled", SdkConfig.geofenceEnabled);
    }
}
