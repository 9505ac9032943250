/*
 * Maps tag-to-SKU rows in the "GenericTagSku" table through one shared INSTANCE. getByTagId
 * queries the database directly so it can sort recommended SKUs first and, for eyebrows, also
 * filter by sub type. Inserts rely on toContentValues, which stores the boolean as 1 or 0.
 */
package com.renvivel.perfectlib.ph.database.ymk.generictag;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.perfectlib.hc.database.ymk.BaseDao;

import java.util.List;

/**
 * The "GenericTagSku" table: the SKUs each tag shows.
 */
public final class GenericTagSkuDao extends BaseDao {
    public static final GenericTagSkuDao INSTANCE = new GenericTagSkuDao();

    private GenericTagSkuDao() {
        super("GenericTagSkuDao", "GenericTagSku", new String[]{"CategoryId", "SubType", "TagId", "SkuGUID", "Recommended"});
    }

    /**
     * The SKUs of the tag, recommended ones first; eyebrow tags keep only the sub type's SKUs.
     */
    public List<GenericTagSku> getByTagId(SQLiteDatabase db, String categoryId, String subType, String tagId, boolean isEyebrow) {
        // Declared outside the try block so that the finally block can close it. It stays null if
        // db.query throws.
        Cursor cursor = null;
        try {
            // Both branches sort by "Recommended DESC", so rows stored as 1 come before rows
            // stored as 0. For example, stored values 0, 1, 0 come back as 1, 0, 0. Only the
            // eyebrow branch adds the SubType filter; otherwise subType is ignored.
            cursor = isEyebrow
                    ? db.query(table, columns, "CategoryId=? AND TagId=? AND SubType=?", new String[]{categoryId, tagId, subType}, null, null, "Recommended DESC")
                    : db.query(table, columns, "CategoryId=? AND TagId=?", new String[]{categoryId, tagId}, null, null, "Recommended DESC");
            return makeItems(cursor);
        } finally {
            // The null check covers the case where db.query threw before cursor was set. The close
            // runs even if makeItems fails.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Runs one delete per category, so an empty list does nothing.
     */
    public void deleteByCategoryIds(SQLiteDatabase db, List<String> categoryIds) {
        for (String categoryId : categoryIds) {
            deleteByTextColumn(db, "CategoryId", categoryId);
        }
    }

    @Override
    protected Object makeItem(Cursor cur) {
        // Any nonzero value in Recommended reads as true, so 1 and 2 both mean recommended.
        return GenericTagSku.builder().setCategoryId(getString(cur, "CategoryId")).setSubType(getString(cur, "SubType"))
                .setTagId(getLong(cur, "TagId")).setSkuGuid(getString(cur, "SkuGUID")).setRecommended(getLong(cur, "Recommended") != 0).build();
    }

    @Override
    protected ContentValues toContentValues(Object obj) {
        final GenericTagSku sku = (GenericTagSku) obj;
        final ContentValues values = new ContentValues();
        values.put("CategoryId", sku.categoryId);
        values.put("SubType", sku.subType);
        values.put("TagId", sku.tagId);
        values.put("SkuGUID", sku.getSkuGuid());
        // The boolean is written as 1 or 0, which keeps the "Recommended DESC" ordering in
        // getByTagId working.
        values.put("Recommended", sku.recommended ? 1 : 0);
        return values;
    }
}
