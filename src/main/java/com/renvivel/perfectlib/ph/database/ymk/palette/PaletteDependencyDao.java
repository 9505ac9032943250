/*
 * Stores and reads each palette's texture type and color data in the "PaletteDependency" table
 * through static methods. ColorData is kept as a JSON string: insert serializes it with GSON and
 * queryByPalette parses it back into PaletteRecord.ColorData. The package-private delete clears
 * whole palettes by id.
 */
package com.renvivel.perfectlib.ph.database.ymk.palette;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.gson.GsonHelper;
import com.renvivel.common.io.IO;
import com.renvivel.perfectlib.hc.YMKDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The "PaletteDependency" table: the texture type and color data of palettes.
 */
public final class PaletteDependencyDao {
    private PaletteDependencyDao() {
    }

    /**
     * insertOrThrow throws SQLException when the row cannot be inserted, rather than returning -1.
     */
    public static void insert(SQLiteDatabase db, PaletteRecord record) {
        final ContentValues values = new ContentValues();
        values.put("PaletteGUID", record.getPaletteGuid());
        values.put("TextureType", record.getTextureType());
        values.put("ColorData", GsonHelper.GSON.toJson(record.getColorData()));
        db.insertOrThrow(YMKDatabase.getMutableTableName(db, "PaletteDependency"), null, values);
    }

    /**
     * The palette's records in the order they were written.
     */
    public static List<PaletteRecord> queryByPalette(SQLiteDatabase db, String paletteGuid) {
        final List<PaletteRecord> records = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Ordering by rowid returns the rows in the order SQLite assigned them.
            cursor = db.query("PaletteDependency", new String[]{"PaletteGUID", "TextureType", "ColorData"}, "PaletteGUID=?",
                    new String[]{paletteGuid}, null, null, "rowid");
            while (cursor.moveToNext()) {
                // The ColorData JSON written by insert is parsed back into the same class here, so
                // its field names must stay the same in both directions.
                records.add(new PaletteRecord(cursor.getString(0), cursor.getString(1),
                        GsonHelper.GSON.fromJson(cursor.getString(2), PaletteRecord.ColorData.class)));
            }
        } finally {
            IO.closeNoThrow(cursor);
        }
        return records;
    }

    /**
     * Package-private, and runs one delete per id, so an empty list does nothing.
     */
    static void deleteByPaletteIds(SQLiteDatabase db, List<String> ids) {
        for (String id : ids) {
            db.delete(YMKDatabase.getMutableTableName(db, "PaletteDependency"), "PaletteGUID=?", new String[]{id});
        }
    }
}
