package com.pelteno.insider;

/**
 * Told by the in-app service when an event has triggered an in-app.
 */
interface EventCallback {

    void onInapp(InAppMessage inApp);
}
