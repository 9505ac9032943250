/*
 * Lists the guids of downloaded looks of one type from the "MakeupInfo" table, in rowid order,
 * leaving out any guids the caller names. getLookGuids is the same query with nothing excluded.
 */
package com.renvivel.perfectlib.ph.database.ymk.look;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.io.IO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The downloaded looks by type.
 */
public final class LookQuery {
    private LookQuery() {
    }

    public static List<String> getLookGuids(SQLiteDatabase db, String lookType) {
        // An empty exclusion array means every guid of the type is returned.
        return queryGuids(db, lookType, new String[0]);
    }

    /**
     * The guids of the type's looks, leaving out those given.
     */
    public static List<String> queryGuids(SQLiteDatabase db, String lookType, String[] excludedGuids) {
        // The list wrapper makes contains a linear scan per row. For example, 3 excluded guids
        // against 100 rows costs up to 300 string comparisons.
        final List<String> excluded = Arrays.asList(excludedGuids);
        final List<String> guids = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Ordering by rowid keeps rows in the order SQLite assigned them, which is generally
            // the order they were inserted.
            cursor = db.query("MakeupInfo", new String[]{"GUID"}, "LookType=?", new String[]{lookType}, null, null, "rowid");
            while (cursor.moveToNext()) {
                // The same column is read twice, once for the check and once for the add.
                if (!excluded.contains(cursor.getString(0))) {
                    guids.add(cursor.getString(0));
                }
            }
            return guids;
        } finally {
            IO.closeNoThrow(cursor);
        }
    }
}
