package com.renvivel.perfectlib;

import android.database.Cursor;

import com.renvivel.common.io.IO;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.ph.database.mcsdk.IdRow;

import java.util.NoSuchElementException;
import java.util.concurrent.Callable;

/**
 * In mapping mode the app's own product IDs stand for the SKUs; the mapping is stored with the
 * SKUs.
 */
final class ProductMappingUtility {
    private ProductMappingUtility() {
    }

    /**
     * Looks the mapping of the SKU item up when called; without one it throws.
     */
    static Callable<IdRow> getIdRowBySku(String skuGuid, String skuItemGuid) {
        return () -> {
            Cursor cursor = null;
            try {
                cursor = YMKDatabase.getReadableDatabase().query("ProductMapping", new String[]{"ProductId"},
                        "SkuGUID=? AND SkuItemGUID=?", new String[]{skuGuid, skuItemGuid}, null, null, null);
                if (!cursor.moveToFirst()) {
                    throw new NoSuchElementException("No product mapped to skuGuid=" + skuGuid + ", skuItemGuid=" + skuItemGuid);
                }
                return new IdRow(cursor.getString(0));
            } finally {
                IO.closeNoThrow(cursor);
            }
        };
    }
}
