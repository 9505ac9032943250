/*
 * Keeps the country and locale codes in memory, defaulting to us and en_US, and adds them to
 * requests when their providers run. For nail and jewelry looks it stores in preferences the
 * locale each was last synced with, and the isChanged checks compare that stored value with the
 * current locale.
 */
package com.renvivel.perfectlib.ymk.utility;

import android.content.SharedPreferences;

import com.renvivel.common.utility.BasicPreferences;
import com.renvivel.common.utility.DatabaseSharedPreferences;
import com.renvivel.common.utility.HttpRequest;

/**
 * The country and locale the app set, as the server requests carry them.
 */
public final class SettingHelper {
    /**
     * volatile so a code set on one thread is seen by the request threads that read it.
     */
    private static volatile String countryCode = "us";
    private static volatile String localeCode = "en_US";

    private SettingHelper() {
    }

    public static void setCountryCode(String code) {
        countryCode = code;
    }

    public static void setLocaleCode(String code) {
        localeCode = code;
    }

    public static String getLanguageLocaleCode() {
        return localeCode;
    }

    /**
     * Whether the locale changed since the nail looks were synced in another one.
     */
    public static boolean isNailLookLanguageChanged() {
        return isLanguageChanged("NAIL_LOOK_LANGUAGE");
    }

    public static void syncNailLookLanguageSetting() {
        syncLanguage("NAIL_LOOK_LANGUAGE");
    }

    public static boolean isJewelryLookLanguageChanged() {
        return isLanguageChanged("JEWELRY_LOOK_LANGUAGE");
    }

    public static void syncJewelryLookLanguageSetting() {
        syncLanguage("JEWELRY_LOOK_LANGUAGE");
    }

    private static SharedPreferences preferences() {
        return new BasicPreferences(DatabaseSharedPreferences.create("SettingHelperPreferences"));
    }

    private static boolean isLanguageChanged(String key) {
        final String synced = preferences().getString(key, null);
        // A key never synced reads as null and counts as unchanged; with en_US stored and fr_FR
        // current the result is true.
        return synced != null && !synced.equals(localeCode);
    }

    private static void syncLanguage(String key) {
        preferences().edit().putString(key, localeCode).commit();
    }

    public static void setupCountry(HttpRequest request, String key) {
        // Locale.US keeps the upper-casing independent of the device locale.
        request.addPara(key, countryCode.toUpperCase(java.util.Locale.US));
    }

    public static void setupLanguage(HttpRequest request, String key) {
        request.addPara(key, localeCode);
    }
}
