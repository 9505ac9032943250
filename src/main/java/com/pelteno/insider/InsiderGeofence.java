package com.pelteno.insider;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

/**
 * Geofence monitoring state. Monitoring starts once location permission is granted; without it
 * the activity asks the user for it. Disabling the SDK or changing the partner stops it.
 */
class InsiderGeofence {

    private static volatile boolean started = false;

    static void initialize(Context context, Activity activity) {
        started = JsonUtils.isLocationPermissionGranted(context);
        if (!started && activity != null) {
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }
        InsiderLogger.logInfo("geofence", "Geofence initialized.", "{ 'started': '" + started + "' }", "InsiderGeofence-initialize");
    }

    static boolean isGeofenceStarted() {
        return started;
    }

    static void removeGeofences() {
        started = false;
    }
}
