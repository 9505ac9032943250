package com.renvivel.perfectlib.ymk.kernelctrl.preference;

import android.content.SharedPreferences;

import com.renvivel.common.utility.BasicPreferences;
import com.renvivel.common.utility.DatabaseSharedPreferences;

/**
 * Values kept so the next start need not wait for the server.
 */
public final class QuickLaunchPreferenceHelper {
    private static final SharedPreferences preferences = new BasicPreferences(DatabaseSharedPreferences.create("QuickLaunchPreferences"));

    private QuickLaunchPreferenceHelper() {
    }

    /**
     * Null until a mode was stored.
     */
    public static String getShadeFinderDetectMode() {
        return preferences.getString("SHADE_FINDER_DETECT_MODE", null);
    }

    public static void setShadeFinderDetectMode(String mode) {
        preferences.edit().putString("SHADE_FINDER_DETECT_MODE", mode).commit();
    }
}
