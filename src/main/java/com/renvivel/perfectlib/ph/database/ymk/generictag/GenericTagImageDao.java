/*
 * Maps tags to and from the "GenericTagImage" table through one shared INSTANCE. Callers can list
 * a category's tag ids, fetch the tags of one group, or delete whole categories. Row mapping goes
 * through the makeItem and toContentValues overrides.
 */
package com.renvivel.perfectlib.ph.database.ymk.generictag;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.perfectlib.hc.database.ymk.BaseDao;

import java.util.ArrayList;
import java.util.List;

/**
 * The "GenericTagImage" table: the tags (images) of tag groups.
 */
public final class GenericTagImageDao extends BaseDao {
    public static final GenericTagImageDao INSTANCE = new GenericTagImageDao();

    private GenericTagImageDao() {
        super("GenericTagImageDao", "GenericTagImage", new String[]{"CategoryId", "Id", "GroupId", "Name", "Url"});
    }

    /**
     * The ids come back as text and are parsed here one by one. If any value is not a decimal
     * long, Long.parseLong throws NumberFormatException and the whole call fails, with no partial
     * list.
     */
    public List<Long> getIdsByCategoryId(SQLiteDatabase db, String categoryId) {
        final List<Long> ids = new ArrayList<>();
        for (String id : getTextColumnByTextColumn(db, "Id", "CategoryId", categoryId)) {
            ids.add(Long.parseLong(id));
        }
        return ids;
    }

    /**
     * groupId arrives as a string and is bound as a selection argument, so a caller holding a long
     * must convert it first. For example, group 42 in category "c" binds {"c", "42"}.
     */
    public List<GenericTagImage> getByGroupId(SQLiteDatabase db, String categoryId, String groupId) {
        return query(db, "CategoryId=? AND GroupId=?", new String[]{categoryId, groupId});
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
        return new GenericTagImage.Builder().setCategoryId(getString(cur, "CategoryId")).setId(getLong(cur, "Id"))
                .setGroupId(getLong(cur, "GroupId")).setName(getString(cur, "Name")).setUrl(getString(cur, "Url")).build();
    }

    @Override
    protected ContentValues toContentValues(Object obj) {
        final GenericTagImage image = (GenericTagImage) obj;
        final ContentValues values = new ContentValues();
        values.put("CategoryId", image.categoryId);
        values.put("Id", image.getId());
        values.put("GroupId", image.groupId);
        values.put("Name", image.getName());
        values.put("Url", image.getUrl());
        return values;
    }
}
