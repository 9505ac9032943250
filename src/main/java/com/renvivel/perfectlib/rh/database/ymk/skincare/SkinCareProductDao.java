/*
 * Reads and deletes rows of the SkinCare3Product table and maps them to SkinCareProduct through
 * the shared INSTANCE on BaseDao. getByIds builds an IN clause from the quoted ids and passes it
 * to queryByWhere, which queries all columns and converts each row with makeItem through BaseDao's
 * makeItems. getProductIds and deleteById hand off to BaseDao helpers keyed on the ProductId
 * column. toContentValues is the inverse of makeItem and covers the same three columns.
 */
package com.renvivel.perfectlib.rh.database.ymk.skincare;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.io.IO;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.hc.database.Contract;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.hc.database.ymk.BaseDao;

import java.util.List;

public final class SkinCareProductDao extends BaseDao {
    public static final SkinCareProductDao INSTANCE = new SkinCareProductDao();

    private SkinCareProductDao() {
        super(SkinCareProductDao.class.getSimpleName(), "SkinCare3Product", Contract.SkinCare3Product.ALL_COLUMNS);
    }

    /**
     * Any Throwable from the query or from mapping is logged and rethrown unchecked. The cursor is
     * closed in finally whichever way the method exits.
     */
    private List<SkinCareProduct> queryByWhere(SQLiteDatabase db, String where) {
        Cursor cursor = null;
        try {
            cursor = db.query(
                    "SkinCare3Product",
                    Contract.SkinCare3Product.ALL_COLUMNS,
                    where,
                    null, null, null, null, null);
            return makeItems(cursor);
        } catch (Throwable e) {
            Log.e("SkinCareProductDao", "getProductsById", e);
            throw Unchecked.of(e);
        } finally {
            IO.closeNoThrow(cursor);
        }
    }

    public final List<String> getProductIds(SQLiteDatabase db) {
        // Passes null as both the filter column and the filter value, and reads only the ProductId
        // column.
        return getTextColumnByTextColumn(db, "ProductId", null, null);
    }

    public final List<SkinCareProduct> getByIds(final SQLiteDatabase db, final List<String> ids) {
        String idsString = DBUtility.joinIdsWithQuote(ids);
        // The joined ids fill the IN list, so two ids give one query with a two-entry ProductId IN
        // list.
        String where = "ProductId" + " IN (" + idsString + ")";
        return queryByWhere(db, where);
    }

    /**
     * Deletes by matching ProductId, using BaseDao's deleteByTextColumn.
     */
    public final void deleteById(SQLiteDatabase db, String id) {
        deleteByTextColumn(db, "ProductId", id);
    }

    @Override
    protected final Object makeItem(Cursor cur) {
        String productId = getString(cur, "ProductId");
        String payload = getString(cur, "Payload");
        long lastModified = getLong(cur, "LastModified");
        return SkinCareProduct.builder()
                .setProductId(productId)
                .setPayload(payload)
                .setLastModified(lastModified)
                .build();
    }

    @Override
    protected final ContentValues toContentValues(Object obj) {
        SkinCareProduct product = (SkinCareProduct) obj;
        ContentValues contentValues = new ContentValues();
        contentValues.put("ProductId", product.productId);
        contentValues.put("Payload", product.payload);
        // Boxing with Long.valueOf selects the ContentValues.put overload that takes a Long.
        contentValues.put("LastModified", Long.valueOf(product.lastModified));
        return contentValues;
    }
}
