/*
 * Reads and writes hair care products in the "HairCareProduct" table through static methods. Each
 * row keeps the GUID, the LastModified time and the full JSON payload. Records are written with
 * insertOrUpdate and rebuilt from the Payload column by queryByIds.
 */
package com.renvivel.perfectlib.ph.database.ymk.haircare.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.io.IO;
import com.renvivel.perfectlib.ph.database.ymk.haircare.HairCareProductRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The "HairCareProduct" table: the synced hair care products, by guid.
 */
public final class HairCareProductDao {
    /**
     * Private so that no instance is made; every method is static.
     */
    private HairCareProductDao() {
    }

    /**
     * The records of the guids that are stored; guids with none are left out.
     */
    public static List<HairCareProductRecord> queryByIds(SQLiteDatabase db, Collection<String> guids) {
        final List<HairCareProductRecord> records = new ArrayList<>();
        for (String guid : guids) {
            Cursor cursor = null;
            try {
                cursor = db.query("HairCareProduct", new String[]{"Payload"}, "GUID=?", new String[]{guid}, null, null, null);
                // Only the first matching row is used; any further rows for the same GUID are
                // ignored.
                if (cursor.moveToFirst()) {
                    records.add(new HairCareProductRecord(cursor.getString(0)));
                }
            } finally {
                IO.closeNoThrow(cursor);
            }
        }
        return records;
    }

    /**
     * Collecting into a HashSet drops repeated GUIDs and does not keep the table's order.
     */
    public static Set<String> queryAllIds(SQLiteDatabase db) {
        final Set<String> guids = new HashSet<>();
        Cursor cursor = null;
        try {
            cursor = db.query("HairCareProduct", new String[]{"GUID"}, null, null, null, null, null);
            while (cursor.moveToNext()) {
                guids.add(cursor.getString(0));
            }
        } finally {
            IO.closeNoThrow(cursor);
        }
        return guids;
    }

    /**
     * Only GUID, LastModified and Payload are written. With CONFLICT_REPLACE, a row that clashes
     * with an existing row on a unique or primary key replaces it rather than failing.
     */
    public static void insertOrUpdate(SQLiteDatabase db, HairCareProductRecord record) {
        final ContentValues values = new ContentValues();
        values.put("GUID", record.getGuid());
        values.put("LastModified", record.getLastModified());
        values.put("Payload", record.getPayload());
        db.insertWithOnConflict("HairCareProduct", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Deleting a guid that is not stored removes nothing and does not throw.
     */
    public static void delete(SQLiteDatabase db, String guid) {
        db.delete("HairCareProduct", "GUID=?", new String[]{guid});
    }

    /**
     * Passing a null where clause deletes every row of the table.
     */
    public static void deleteAll(SQLiteDatabase db) {
        db.delete("HairCareProduct", null, null);
    }
}
