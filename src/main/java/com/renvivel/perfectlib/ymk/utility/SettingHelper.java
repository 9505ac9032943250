package com.renvivel.perfectlib.ymk.utility;

import com.renvivel.common.utility.HttpRequest;

/**
 * The country and locale the app set, as the server requests carry them.
 */
public final class SettingHelper {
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

    public static void setupCountry(HttpRequest request, String key) {
        request.addPara(key, countryCode.toUpperCase(java.util.Locale.US));
    }

    public static void setupLanguage(HttpRequest request, String key) {
        request.addPara(key, localeCode);
    }
}
