package com.renvivel.perfectlib.ph.database.ymk.localization;

/**
 * A text of a template in one language, found by its default text.
 */
public final class LocalizedString {
    public final String language;
    public final String key;
    public final String value;

    public LocalizedString(String language, String key, String value) {
        this.language = language;
        this.key = key;
        this.value = value;
    }
}
