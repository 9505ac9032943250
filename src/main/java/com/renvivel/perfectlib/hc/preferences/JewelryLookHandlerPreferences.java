package com.renvivel.perfectlib.hc.preferences;

import android.content.SharedPreferences;

import com.renvivel.common.utility.BasicPreferences;
import com.renvivel.common.utility.DatabaseSharedPreferences;

/**
 * What the jewelry look sync keeps: the look list with its digest, and when each look changed.
 */
public final class JewelryLookHandlerPreferences {
    /**
     * The last-modified time of each look, by guid.
     */
    public static final SharedPreferences LOOK = new BasicPreferences(DatabaseSharedPreferences.create("JewelryLookPreferences"));
    private static final SharedPreferences TREE = new BasicPreferences(DatabaseSharedPreferences.create("JewelryLookTreePreferences"));

    private JewelryLookHandlerPreferences() {
    }

    /**
     * The digest of the list kept, or "" before the first sync.
     */
    public static String getMessageDigest() {
        return TREE.getString("MESSAGE_DIGEST", "");
    }

    /**
     * The look list kept, as JSON, or null before the first sync.
     */
    public static String getJewelryLookList() {
        return TREE.getString("LOOK_LIST", null);
    }

    public static void saveLookTree(String messageDigest, String lookListJson) {
        TREE.edit().putString("MESSAGE_DIGEST", messageDigest).putString("LOOK_LIST", lookListJson).commit();
    }

    public static void clearAll() {
        LOOK.edit().clear().commit();
        TREE.edit().clear().commit();
    }
}
