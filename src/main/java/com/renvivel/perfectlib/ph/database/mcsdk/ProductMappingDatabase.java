package com.renvivel.perfectlib.ph.database.mcsdk;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.io.IO;
import com.renvivel.perfectlib.hc.YMKDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The mapping of SKUs to the app's own products, in the "ProductMapping" table.
 */
public final class ProductMappingDatabase {
    private static final ProductMappingDatabase INSTANCE = new ProductMappingDatabase();

    private ProductMappingDatabase() {
    }

    public static ProductMappingDatabase getInstance() {
        return INSTANCE;
    }

    /**
     * The mappings of the SKU items, in the order given; items without one are left out.
     */
    public List<IdRow> getIdRows(List<String> skuItemGuids) {
        final SQLiteDatabase db = YMKDatabase.getReadableDatabase();
        final List<IdRow> rows = new ArrayList<>();
        for (String guid : skuItemGuids) {
            Cursor cursor = null;
            try {
                cursor = db.query("ProductMapping", new String[]{"SkuGUID", "SkuItemGUID", "ProductId"}, "SkuItemGUID=?", new String[]{guid}, null, null, null);
                while (cursor.moveToNext()) {
                    rows.add(new IdRow(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
                }
            } finally {
                IO.closeNoThrow(cursor);
            }
        }
        return rows;
    }
}
