package com.pelteno.insider;

import android.content.Context;

import org.json.JSONObject;

/**
 * Reports the SDK's integration state (package, partner, device attributes) once per process, as
 * a log entry. A partner change (reset) lets the next start report again.
 */
class IntegrationWizard {

    /**
     * Source of the user attributes that the SDK sets by itself.
     */
    static final String ATTRIBUTE_SOURCE = "sdk";
    private static volatile boolean reported = false;

    private final Context context;
    private final JSONObject deviceAttributes;

    IntegrationWizard(Context context, JSONObject deviceAttributes) {
        this.context = context;
        this.deviceAttributes = deviceAttributes;
    }

    void start() {
        if (reported) {
            return;
        }
        reported = true;
        InsiderLogger.logInfo("wizard", "Integration state.", "{ 'package': '" + context.getPackageName() + "', 'partner_name': '"
                + SdkConfig.partnerName + "', 'device': " + deviceAttributes + " }", "IntegrationWizard-start");
    }

    static void reset() {
        reported = false;
    }
}
