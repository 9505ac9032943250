package com.pelteno.insider;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's preference files are all private to the app.
 */
class PrefsHelper {

    static SharedPreferences getSharedPreferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
