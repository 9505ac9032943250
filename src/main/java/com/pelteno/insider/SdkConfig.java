package com.pelteno.insider;

import android.graphics.Typeface;

/**
 * Process-wide settings and session flags of the SDK.
 */
class SdkConfig {

    /**
     * Java system property holding the backend's base URL, e.g.
     * -Dinsider.baseUrl=http://127.0.0.1:8080. Request paths are appended to it.
     */
    static final String BASE_URL_PROPERTY = "insider.baseUrl";
    /**
     * Used when the property is not set. The .invalid domain never resolves, so requests fail
     * (and stop payloads are queued) instead of reaching a real host.
     */
    static final String DEFAULT_BASE_URL = "https://insider.invalid";

    static volatile String partnerName = "";
    static volatile boolean debugMode = false;
    /**
     * Raised when a non-excluded activity resumes. ON_STOP ends the session only while it is set.
     */
    static volatile boolean activityStarted = false;
    static volatile boolean locationPermissionGranted = false;
    /**
     * Raised when the last activity stops, lowered when a session starts. The backup stop job
     * sends only while it is set.
     */
    static volatile boolean appInBackground = false;
    static volatile boolean internalBrowserOpen = false;
    static volatile String internalBrowserData;
    static volatile boolean sessionEventsHandled = false;
    static volatile boolean pushHandled = false;
    static volatile boolean deepLinkHandled = false;
    /**
     * Both switches can be changed by a session-start answer ("geofence_enabled",
     * "inapp_enabled").
     */
    static volatile boolean geofenceEnabled = false;
    static volatile boolean inappEnabled = true;
    /**
     * The in-app activity, once one has been opened.
     */
    static volatile Class<?> inappActivityClass;
    static volatile SessionStopReason lastStopReason;
    static volatile boolean ipCollectionEnabled = false;
    static volatile boolean locationCollectionEnabled = false;
    static volatile boolean carrierCollectionEnabled = false;
    static volatile Typeface regularFont;
    static volatile Typeface boldFont;
    static volatile Typeface italicFont;
    static volatile CloseButtonPosition closeButtonPosition = CloseButtonPosition.RIGHT;

    /**
     * Read on every request, so the property can be set after the SDK has started.
     */
    static String baseUrl() {
        return System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL).replaceAll("/+$", "");
    }
}
