/*
 * Holds one DownloadImage row, built through Builder. getContentValues maps the fields back to the
 * table's column names, which is the inverse of DownloadImageDao.makeItem. The fields are final
 * and set once from the builder, so changing the builder later does not affect an info already
 * built.
 */
package com.renvivel.perfectlib.hc.database.ymk.downloadimage;

import android.content.ContentValues;

/**
 * An image that a record refers to: its URL, and the file it was downloaded to, if it was.
 */
public final class DownloadImageInfo {
    private final String url;
    private final String referenceId;
    /**
     * Stored as the constant's name in the Type column.
     */
    private final DownloadImageDao.Type type;
    private final String path;
    private final long size;

    private DownloadImageInfo(Builder builder) {
        url = builder.url;
        referenceId = builder.referenceId;
        type = builder.type;
        path = builder.path;
        size = builder.size;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public ContentValues getContentValues() {
        final ContentValues values = new ContentValues();
        values.put("Url", url);
        values.put("ReferenceId", referenceId);
        // Throws NullPointerException when the builder was given no type.
        values.put("Type", type.name());
        // A null path is stored as NULL, which DownloadImageDao counts as not downloaded.
        values.put("Path", path);
        values.put("Size", size);
        return values;
    }

    public static final class Builder {
        private String url;
        private String referenceId;
        private DownloadImageDao.Type type;
        private String path;
        /**
         * Stays 0 unless it is set, and it is stored as 0 rather than NULL.
         */
        private long size;

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setReferenceId(String referenceId) {
            this.referenceId = referenceId;
            return this;
        }

        public Builder setType(DownloadImageDao.Type type) {
            this.type = type;
            return this;
        }

        public Builder setPath(String path) {
            this.path = path;
            return this;
        }

        public Builder setSize(long size) {
            this.size = size;
            return this;
        }

        /**
         * Does no checks. Unset strings stay null, and the missing-type case fails only later, in
         * getContentValues.
         */
        public DownloadImageInfo build() {
            return new DownloadImageInfo(this);
        }
    }
}
