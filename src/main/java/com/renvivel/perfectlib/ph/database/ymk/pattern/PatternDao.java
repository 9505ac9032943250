package com.renvivel.perfectlib.ph.database.ymk.pattern;

import android.database.sqlite.SQLiteDatabase;

import com.renvivel.perfectlib.hc.YMKDatabase;

import java.util.List;

/**
 * The "PatternInfo" table: the patterns of palettes.
 */
public final class PatternDao {
    private PatternDao() {
    }

    public static void insert(SQLiteDatabase db, Pattern pattern) {
        db.insertOrThrow(YMKDatabase.getMutableTableName(db, "PatternInfo"), null, pattern.toContentValues());
    }

    public static void deleteByPaletteIds(SQLiteDatabase db, List<String> paletteIds) {
        for (String id : paletteIds) {
            db.delete(YMKDatabase.getMutableTableName(db, "PatternInfo"), "PaletteGUID=?", new String[]{id});
        }
    }

    /**
     * Deletes the palettes' patterns that are not hidden.
     */
    public static void deleteVisibleByPaletteIds(SQLiteDatabase db, List<String> paletteIds) {
        for (String id : paletteIds) {
            db.delete(YMKDatabase.getMutableTableName(db, "PatternInfo"), "PaletteGUID=? AND IFNULL(Ext4, '')!='true'", new String[]{id});
        }
    }
}
