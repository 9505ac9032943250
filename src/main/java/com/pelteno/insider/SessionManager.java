package com.pelteno.insider;

import org.json.JSONObject;

/**
 * Follows the session and hands each start or flush answer to the settings and the in-app
 * service. A null answer (the request failed) leaves both as they are.
 */
class SessionManager {

    private final InAppService inAppService;
    private final ConfigService configService;
    private volatile boolean active = false;

    SessionManager(InAppService inAppService, ConfigService configService) {
        this.inAppService = inAppService;
        this.configService = configService;
    }

    void onSessionStarted(JSONObject answer) {
        active = true;
        onFlushStarted(answer);
    }

    void onFlushStarted(JSONObject answer) {
        if (answer != null) {
            configService.apply(answer);
            inAppService.setInapps(answer.optJSONArray("inapps"));
        }
    }

    void onSessionEnded() {
        active = false;
        inAppService.setInapps(null);
    }

    boolean isActive() {
        return active;
    }
}
