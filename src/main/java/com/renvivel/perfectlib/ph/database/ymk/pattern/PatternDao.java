/*
 * Stores and reads rows of the PatternInfo table. The insert and both deletes use the table name
 * that YMKDatabase.getMutableTableName resolves for the database, while queryPattern reads the
 * plain "PatternInfo" name. A lookup matches a pattern GUID against palettes whose GUID begins
 * with the SKU GUID and an underscore. Each delete runs one statement per palette id.
 */
package com.renvivel.perfectlib.ph.database.ymk.pattern;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.io.IO;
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

    /**
     * A pattern of the SKU's palettes ("skuGuid_index"); with a color index, of that palette
     * color only. Null when there is none.
     */
    public static Pattern queryPattern(SQLiteDatabase db, String skuGuid, String patternGuid, String colorIndex) {
        // The prefix is matched with substr, and its length is bound as a parameter. For SKU "abc"
        // the prefix is "abc_" with length 4, so palette "abc_2" matches and "abcd_2" does not.
        final String prefix = skuGuid + "_";
        Cursor cursor = null;
        try {
            // An empty colorIndex makes "?=''" true, which skips the ColorIndex filter. Only the
            // first matching row is read, in whatever order SQLite returns rows.
            cursor = db.query("PatternInfo", new String[]{"PatternGUID", "PaletteGUID", "ColorIndex", "Source", "ColorCount", "ColorIntensities", "Ext1", "Ext2", "Ext4"},
                    "PatternGUID=? AND substr(PaletteGUID, 1, ?)=? AND (?='' OR ColorIndex=?)",
                    new String[]{patternGuid, String.valueOf(prefix.length()), prefix, colorIndex, colorIndex}, null, null, null);
            // The getters read by position, so indexes 0 to 8 must follow the projection array;
            // reordering that array means changing these calls.
            return cursor.moveToFirst()
                    ? new Pattern(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getInt(4),
                    cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8))
                    : null;
        } finally {
            IO.closeNoThrow(cursor);
        }
    }

    public static void deleteByPaletteIds(SQLiteDatabase db, List<String> paletteIds) {
        for (String id : paletteIds) {
            // An empty list deletes nothing.
            db.delete(YMKDatabase.getMutableTableName(db, "PatternInfo"), "PaletteGUID=?", new String[]{id});
        }
    }

    /**
     * Deletes the palettes' patterns that are not hidden.
     */
    public static void deleteVisibleByPaletteIds(SQLiteDatabase db, List<String> paletteIds) {
        for (String id : paletteIds) {
            // IFNULL treats a missing Ext4 as visible, so only rows whose Ext4 is exactly the text
            // "true" are kept.
            db.delete(YMKDatabase.getMutableTableName(db, "PatternInfo"), "PaletteGUID=? AND IFNULL(Ext4, '')!='true'", new String[]{id});
        }
    }
}
