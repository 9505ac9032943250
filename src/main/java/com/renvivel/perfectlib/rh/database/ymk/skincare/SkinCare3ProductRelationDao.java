/*
 * Maps rows of the SkinCare3ProductRelation table to and from SkinCare3ProductRelation objects
 * through the shared INSTANCE on BaseDao. getReferencedIds reads the ReferencedId column of the
 * rows whose ProductId matches, using BaseDao's getTextColumnByTextColumn.
 */
package com.renvivel.perfectlib.rh.database.ymk.skincare;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.perfectlib.hc.database.Contract;
import com.renvivel.perfectlib.hc.database.ymk.BaseDao;

import java.util.List;
import java.util.Objects;

public final class SkinCare3ProductRelationDao extends BaseDao {
    public static final SkinCare3ProductRelationDao INSTANCE = new SkinCare3ProductRelationDao();

    private SkinCare3ProductRelationDao() {
        super(SkinCare3ProductRelationDao.class.getSimpleName(), "SkinCare3ProductRelation", Contract.SkinCare3ProductRelation.ALL_COLUMNS);
    }

    /**
     * A null productId throws NullPointerException before any query runs.
     */
    public final List<String> getReferencedIds(SQLiteDatabase db, String productId) {
        return getTextColumnByTextColumn(db, "ReferencedId", "ProductId", Objects.requireNonNull(productId));
    }

    @Override
    protected final Object makeItem(Cursor cur) {
        String productId = getString(cur, "ProductId");
        String referencedId = getString(cur, "ReferencedId");
        return SkinCare3ProductRelation.builder()
                .setProductId(productId)
                .setReferencedId(referencedId)
                .build();
    }

    @Override
    protected final ContentValues toContentValues(Object obj) {
        SkinCare3ProductRelation relation = (SkinCare3ProductRelation) obj;
        ContentValues contentValues = new ContentValues();
        contentValues.put("ProductId", relation.productId);
        contentValues.put("ReferencedId", relation.referencedId);
        return contentValues;
    }
}
