/*
 * Resolves an item GUID to its Sku in the app's readable YMKDatabase: it looks up the item in
 * SkuItem, then calls SkuDao.get on the SKU GUID it finds.
 */
package com.renvivel.perfectlib.ph.database.ymk.sku;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.io.IO;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.thirdparty.com.google.common.base.Optional;

public final class SkuDbHelper {
    private SkuDbHelper() {
    }

    /**
     * The SKU that has the item.
     */
    public static Optional<Sku> getSkuByItemGuid(String itemGuid) {
        final SQLiteDatabase db = YMKDatabase.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("SkuItem", new String[]{"SkuGUID"}, "ItemGUID=?", new String[]{itemGuid}, null, null, null);
            // Only the first matching row is used. No row, or a SKU GUID that is missing from Sku,
            // gives Optional.absent().
            return cursor.moveToFirst() ? SkuDao.get(db, cursor.getString(0)) : Optional.absent();
        } finally {
            IO.closeNoThrow(cursor);
        }
    }
}
