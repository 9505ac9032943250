/*
 * Lists the guids of looks for a category by passing the call to LookQuery.queryGuids.
 */
package com.renvivel.perfectlib.ph.database.ymk.look;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * The guids of looks by category.
 */
public final class LookGuidQuery {
    private LookGuidQuery() {
    }

    /**
     * The category is used as the LookType value in the "MakeupInfo" query.
     */
    public static List<String> queryGuids(SQLiteDatabase db, String category, String[] excludedGuids) {
        return LookQuery.queryGuids(db, category, excludedGuids);
    }
}
