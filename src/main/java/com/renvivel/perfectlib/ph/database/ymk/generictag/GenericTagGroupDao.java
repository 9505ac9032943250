/*
 * Maps tag groups to and from the "GenericTagGroup" table through one shared INSTANCE. Reads are
 * filtered by category, and deletes run one category at a time. The row mapping is done by the two
 * overrides that BaseDao calls.
 */
package com.renvivel.perfectlib.ph.database.ymk.generictag;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.perfectlib.hc.database.ymk.BaseDao;

import java.util.List;

/**
 * The "GenericTagGroup" table: tag groups by category.
 */
public final class GenericTagGroupDao extends BaseDao {
    public static final GenericTagGroupDao INSTANCE = new GenericTagGroupDao();

    private GenericTagGroupDao() {
        // The column names given here must match the names that makeItem reads and toContentValues
        // writes, or rows will map wrongly.
        super("GenericTagGroupDao", "GenericTagGroup", new String[]{"CategoryId", "Id", "Name", "Detail"});
    }

    public List<GenericTag> getByCategoryId(SQLiteDatabase db, String categoryId) {
        return query(db, "CategoryId=?", new String[]{categoryId});
    }

    /**
     * Issues one delete per category. An empty list deletes nothing, and a duplicate id just
     * repeats a delete that no longer matches any row.
     */
    public void deleteByCategoryIds(SQLiteDatabase db, List<String> categoryIds) {
        for (String categoryId : categoryIds) {
            deleteByTextColumn(db, "CategoryId", categoryId);
        }
    }

    @Override
    protected Object makeItem(Cursor cur) {
        // Each column is read by name, so the order of the columns in the constructor does not
        // matter here.
        return new GenericTag.Builder().setCategoryId(getString(cur, "CategoryId")).setId(getLong(cur, "Id"))
                .setName(getString(cur, "Name")).setDetail(getString(cur, "Detail")).build();
    }

    @Override
    protected ContentValues toContentValues(Object obj) {
        final GenericTag tag = (GenericTag) obj;
        final ContentValues values = new ContentValues();
        values.put("CategoryId", tag.categoryId);
        values.put("Id", tag.getId());
        values.put("Name", tag.getName());
        values.put("Detail", tag.getDetail());
        return values;
    }
}
