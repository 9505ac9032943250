/*
 * Keeps the SelectiveProduct table of SKU GUIDs: contains checks for one GUID, and replaceAll
 * clears the table and then inserts the given GUIDs.
 */
package com.renvivel.perfectlib.ph.database.ymk.sku;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.io.IO;

import java.util.Collection;

/**
 * The "SelectiveProduct" table: the SKUs the app offers (its product mask).
 */
public final class SelectiveProductDao {
    public static final SelectiveProductDao INSTANCE = new SelectiveProductDao();

    private SelectiveProductDao() {
    }

    public static boolean contains(SQLiteDatabase db, String skuGuid) {
        Cursor cursor = null;
        try {
            cursor = db.query("SelectiveProduct", new String[]{"SkuGUID"}, "SkuGUID=?", new String[]{skuGuid}, null, null, null);
            // Returns true when at least one row matches; the column value itself is never read.
            return cursor.moveToFirst();
        } finally {
            IO.closeNoThrow(cursor);
        }
    }

    /**
     * Replaces the mask with the SKUs given.
     */
    public void replaceAll(SQLiteDatabase db, Collection<String> skuGuids) {
        // Because the table is cleared first, an empty collection leaves it empty.
        db.delete("SelectiveProduct", null, null);
        for (String skuGuid : skuGuids) {
            final ContentValues values = new ContentValues();
            values.put("SkuGUID", skuGuid);
            // CONFLICT_IGNORE skips an insert that breaks a table constraint instead of throwing.
            db.insertWithOnConflict("SelectiveProduct", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }
}
