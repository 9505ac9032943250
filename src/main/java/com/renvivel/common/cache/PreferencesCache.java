/*
 * Stores one string in SharedPreferences together with a write-time timestamp under key +
 * "_timestamp". When the builder sets a period, get treats a value older than that period as
 * missing.
 */
package com.renvivel.common.cache;

import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

/**
 * One text value under a key; with a timestamp, a value older than its period reads as absent.
 */
public final class PreferencesCache {
    private final SharedPreferences preferences;
    private final String key;
    private final long periodMillis;

    private PreferencesCache(Builder builder) {
        preferences = builder.preferences;
        key = builder.key;
        periodMillis = builder.periodMillis;
    }

    public String get() {
        // A period of 0 means the value never expires. A missing timestamp reads as 0, so with a
        // period set the value counts as expired. For example, with a 60-minute period, a value
        // written 61 minutes ago returns null.
        if (periodMillis > 0 && System.currentTimeMillis() - preferences.getLong(key + "_timestamp", 0) > periodMillis) {
            return null;
        }
        return preferences.getString(key, null);
    }

    public void put(String value) {
        // The value and its timestamp go in one edit, and commit writes them before returning.
        preferences.edit().putString(key, value).putLong(key + "_timestamp", System.currentTimeMillis()).commit();
    }

    public static final class Builder {
        private final SharedPreferences preferences;
        private final String key;
        private long periodMillis;

        public Builder(SharedPreferences preferences, String key) {
            this.preferences = preferences;
            this.key = key;
        }

        public Builder addTimestamp(long period, TimeUnit unit) {
            // Calling this again replaces the earlier period.
            periodMillis = unit.toMillis(period);
            return this;
        }

        public PreferencesCache build() {
            return new PreferencesCache(this);
        }
    }
}
