/*
 * Writes and deletes rows of the ColorInfo table. Each call resolves the table name through
 * YMKDatabase.getMutableTableName for the given database, then inserts one ColorInfo row or
 * deletes rows by set GUID.
 */
package com.renvivel.perfectlib.ph.database.ymk.color;

import android.database.sqlite.SQLiteDatabase;

import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.makeupcam.template.ColorInfo;

import java.util.Collections;
import java.util.List;

/**
 * The "ColorInfo" table: colors by the color set they belong to.
 */
public final class ColorDao {
    private ColorDao() {
    }

    public static void insert(SQLiteDatabase db, ColorInfo color) {
        // insertOrThrow raises SQLException when the insert fails, instead of returning -1.
        db.insertOrThrow(YMKDatabase.getMutableTableName(db, "ColorInfo"), null, color.toContentValues());
    }

    public static void deleteBySetId(SQLiteDatabase db, String setId) {
        deleteByIds(db, Collections.singletonList(setId));
    }

    /**
     * Deletes the colors of the color sets.
     */
    public static void deleteByIds(SQLiteDatabase db, List<String> setIds) {
        // Runs one delete per set id, so an empty list deletes nothing. Ids that match no rows are
        // skipped without error.
        for (String id : setIds) {
            db.delete(YMKDatabase.getMutableTableName(db, "ColorInfo"), "SetGUID=?", new String[]{id});
        }
    }
}
