/*
 * Reads and writes the DownloadImage table through BaseDao as DownloadImageInfo rows. Each row
 * links an image URL to the record that refers to it and to that record's Type, and later holds
 * the local Path and Size. Rows are inserted with no path; getNotDownloadedUrls finds the URLs
 * still to fetch, and updateByUrl fills in the file once it is downloaded.
 */
package com.renvivel.perfectlib.hc.database.ymk.downloadimage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.perfectlib.hc.database.Contract;
import com.renvivel.perfectlib.hc.database.ymk.BaseDao;

import java.util.List;

public final class DownloadImageDao extends BaseDao {
    /**
     * This is the single instance, because the constructor is private.
     */
    public static final DownloadImageDao INSTANCE = new DownloadImageDao();

    /**
     * Which records the image belongs to.
     */
    public enum Type {
        /**
         * Type is stored by its constant name, for example "HAIR_CARE". Renaming a constant
         * strands its old rows and makes makeItem fail on them.
         */
        SKIN_CARE_3,
        HAIR_CARE,
        TAG_SKU,
        TAG_LOOK
    }

    private DownloadImageDao() {
        super(DownloadImageDao.class.getSimpleName(), "DownloadImage", Contract.DownloadImage.ALL_COLUMNS);
    }

    public List<String> getPathsByType(SQLiteDatabase db, Type type) {
        // Returns the stored paths, including null or empty ones for images not yet downloaded.
        return getTextColumnByTextColumn(db, "Path", "Type", type.name());
    }

    public void deleteByType(SQLiteDatabase db, Type type) {
        deleteByTextColumn(db, "Type", type.name());
    }

    public List<DownloadImageInfo> getByReferenceId(SQLiteDatabase db, String referenceId) {
        return query(db, "ReferenceId=?", new String[]{referenceId});
    }

    public void deleteByReferenceId(SQLiteDatabase db, String referenceId) {
        deleteByTextColumn(db, "ReferenceId", referenceId);
    }

    public List<DownloadImageInfo> getByUrl(SQLiteDatabase db, String url) {
        return query(db, "Url=?", new String[]{url});
    }

    /**
     * The distinct URLs of the type whose image has no file yet.
     */
    public List<String> getNotDownloadedUrls(SQLiteDatabase db, Type type) {
        // Counts both a null path and an empty path as not downloaded.
        final List<DownloadImageInfo> infos = query(db, "Type=? AND (Path IS NULL OR Path='')", new String[]{type.name()});
        // The same URL can sit under several reference ids, so distinct keeps one copy of each, in
        // the order first seen.
        return infos.stream().map(DownloadImageInfo::getUrl).distinct().collect(java.util.stream.Collectors.toList());
    }

    public void updateByUrl(SQLiteDatabase db, String url, String path, long size) {
        final ContentValues values = new ContentValues();
        values.put("Path", path);
        values.put("Size", size);
        // Updates every row with this URL, whatever its ReferenceId, so one download serves all
        // the records that share the image.
        db.update("DownloadImage", values, "Url=?", new String[]{url});
    }

    @Override
    protected Object makeItem(Cursor cur) {
        return new DownloadImageInfo.Builder()
                .setUrl(getString(cur, "Url"))
                .setReferenceId(getString(cur, "ReferenceId"))
                .setType(Type.valueOf(getString(cur, "Type")))
                .setPath(getString(cur, "Path"))
                .setSize(getLong(cur, "Size"))
                .build();
    }

    @Override
    protected ContentValues toContentValues(Object obj) {
        // Throws ClassCastException for anything that is not a DownloadImageInfo.
        return ((DownloadImageInfo) obj).getContentValues();
    }
}
