/*
 * Maps SkuItem rows to SkuItem objects and back. Both public readers pass their own WHERE clause
 * to query, which skips rows with IsDeleted set and decodes the Colors column from a JSON integer
 * array. insertOrReplace encodes the colors the same way and always writes IsDeleted as 0.
 */
package com.renvivel.perfectlib.ph.database.ymk.sku;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.gson.GsonHelper;
import com.renvivel.common.io.IO;
import com.renvivel.perfectlib.hc.database.Contract;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public final class SkuItemDao {
    private SkuItemDao() {
    }

    public static List<SkuItem> getAllSkuItemsWithoutDeleted(SQLiteDatabase db) {
        return query(db, "IsDeleted=0", null);
    }

    public static List<SkuItem> getBySkuGuid(SQLiteDatabase db, String skuGuid) {
        return query(db, "SkuGUID=? AND IsDeleted=0", new String[]{skuGuid});
    }

    public static void insertOrReplace(SQLiteDatabase db, SkuItem item) {
        final ContentValues values = new ContentValues();
        values.put("ItemGUID", item.getItemGuid());
        values.put("SkuGUID", item.getSkuGuid());
        values.put("Name", item.getName());
        values.put("LongName", item.getLongName());
        values.put("Colors", GsonHelper.GSON.toJson(item.getColors()));
        // Writing 0 means that re-inserting an item whose row was flagged deleted makes it visible
        // to the readers again.
        values.put("IsDeleted", 0);
        db.insertWithOnConflict("SkuItem", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static List<SkuItem> query(SQLiteDatabase db, String where, String[] whereArgs) {
        final List<SkuItem> items = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("SkuItem", Contract.SkuItem.ALL_COLUMNS, where, whereArgs, null, null, null);
            while (cursor.moveToNext()) {
                // Index 4 must be the Colors column of Contract.SkuItem.ALL_COLUMNS; text such as
                // "[1,2]" becomes a two-element list.
                final List<Integer> colors = GsonHelper.GSON.fromJson(cursor.getString(4), new TypeToken<List<Integer>>() {}.getType());
                items.add(new SkuItem(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), colors));
            }
            return items;
        } finally {
            IO.closeNoThrow(cursor);
        }
    }
}
