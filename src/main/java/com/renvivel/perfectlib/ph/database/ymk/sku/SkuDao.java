/*
 * Reads and writes the Sku table and looks up SkuItem rows. get builds a Sku from the first row
 * matching a GUID. getIdsByType joins SkuItem to Sku to list the item GUIDs of one type, and
 * getProductGuids lists the SKU GUIDs recorded for one item. insertOrReplace overwrites a row by
 * its key, and every query closes its cursor in a finally block.
 */
package com.renvivel.perfectlib.ph.database.ymk.sku;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.io.IO;
import com.renvivel.perfectlib.hc.database.Contract;
import com.renvivel.thirdparty.com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.List;

public final class SkuDao {
    private SkuDao() {
    }

    public static Optional<Sku> get(SQLiteDatabase db, String skuGuid) {
        Cursor cursor = null;
        try {
            cursor = db.query("Sku", Contract.Sku.ALL_COLUMNS, "SkuGUID=?", new String[]{skuGuid}, null, null, null);
            // The getters read by position, so Contract.Sku.ALL_COLUMNS must list the GUID, type,
            // name, long name and last-modified columns in that order.
            return cursor.moveToFirst()
                    ? Optional.of(new Sku(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getLong(4)))
                    : Optional.absent();
        } finally {
            IO.closeNoThrow(cursor);
        }
    }

    /**
     * The item GUIDs of the SKUs of the type; deleted items only when asked for.
     */
    public static List<String> getIdsByType(SQLiteDatabase db, String type, boolean withDeleted) {
        final List<String> ids = new ArrayList<>();
        Cursor cursor = null;
        try {
            // When withDeleted is false, the WHERE clause gains "AND SkuItem.IsDeleted=0"; when it
            // is true, every item of the type is returned.
            cursor = db.rawQuery("SELECT SkuItem.ItemGUID FROM SkuItem JOIN Sku ON SkuItem.SkuGUID = Sku.SkuGUID WHERE Sku.Type=?"
                    + (withDeleted ? "" : " AND SkuItem.IsDeleted=0"), new String[]{type});
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
            return ids;
        } finally {
            IO.closeNoThrow(cursor);
        }
    }

    /**
     * The SKU (product) the item belongs to, or none.
     */
    public static List<String> getProductGuids(SQLiteDatabase db, String itemGuid) {
        // Every SkuItem row for the item is collected, not just one. No match gives an empty list.
        final List<String> guids = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("SkuItem", new String[]{"SkuGUID"}, "ItemGUID=?", new String[]{itemGuid}, null, null, null);
            while (cursor.moveToNext()) {
                guids.add(cursor.getString(0));
            }
            return guids;
        } finally {
            IO.closeNoThrow(cursor);
        }
    }

    public static void insertOrReplace(SQLiteDatabase db, Sku sku) {
        final ContentValues values = new ContentValues();
        values.put("SkuGUID", sku.getSkuGuid());
        values.put("Type", sku.getType());
        values.put("Name", sku.name);
        values.put("LongName", sku.longName);
        values.put("LastModified", sku.lastModified);
        // CONFLICT_REPLACE removes a conflicting row and inserts this one, so all five columns
        // take the new values.
        db.insertWithOnConflict("Sku", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
