package com.renvivel.perfectlib.ph.database.ymk.sku;

import android.database.sqlite.SQLiteDatabase;

/**
 * Products: the SKUs of the "Sku" table.
 */
public final class ProductDao {
    private ProductDao() {
    }

    public static boolean hasProduct(SQLiteDatabase db, String productGuid) {
        return SkuDao.get(db, productGuid).isPresent();
    }
}
