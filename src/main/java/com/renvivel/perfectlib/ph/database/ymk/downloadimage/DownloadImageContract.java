/*
 * Provides an API over DownloadImageDao for the product images in the DownloadImage table. Type
 * maps this package's image kinds to the DAO's own types. Each Dao method forwards to
 * DownloadImageDao.INSTANCE with that type, product GUID or URL. Rows read back are wrapped as
 * DownloadImage objects. A typical flow is: insert images, query the URLs not yet downloaded, then
 * record each downloaded file with updateDownloaded.
 */
package com.renvivel.perfectlib.ph.database.ymk.downloadimage;

import android.database.sqlite.SQLiteDatabase;

import com.renvivel.perfectlib.hc.database.ymk.downloadimage.DownloadImageDao;
import com.renvivel.perfectlib.hc.database.ymk.downloadimage.DownloadImageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The images products refer to, in the "DownloadImage" table: which product, its URL, and the
 * file it was downloaded to.
 */
public final class DownloadImageContract {
    private DownloadImageContract() {
    }

    /**
     * Each constant holds the DAO type it stands for, and the methods below pass that type on.
     */
    public enum Type {
        HAIR_CARE(DownloadImageDao.Type.HAIR_CARE);

        final DownloadImageDao.Type type;

        Type(DownloadImageDao.Type type) {
            this.type = type;
        }
    }

    public static final class Dao {
        private Dao() {
        }

        public static List<String> queryFilePaths(SQLiteDatabase db, Type type) {
            // Returns the stored file paths of every image of the type.
            return DownloadImageDao.INSTANCE.getPathsByType(db, type.type);
        }

        public static void deleteByType(SQLiteDatabase db, Type type) {
            DownloadImageDao.INSTANCE.deleteByType(db, type.type);
        }

        public static List<DownloadImage> queryByProduct(SQLiteDatabase db, String productGuid) {
            return of(DownloadImageDao.INSTANCE.getByReferenceId(db, productGuid));
        }

        public static void deleteByProduct(SQLiteDatabase db, String productGuid) {
            DownloadImageDao.INSTANCE.deleteByReferenceId(db, productGuid);
        }

        public static List<DownloadImage> queryByUrl(SQLiteDatabase db, String url) {
            return of(DownloadImageDao.INSTANCE.getByUrl(db, url));
        }

        public static void insert(SQLiteDatabase db, DownloadImage image) {
            // Uses insert-or-replace, so an image that matches an existing row replaces it instead
            // of failing.
            DownloadImageDao.INSTANCE.insertOrReplace(db, image.info);
        }

        public static List<String> queryNotDownloadedUrls(SQLiteDatabase db, Type type) {
            // Lists the URLs of this type whose images still have no file recorded.
            return DownloadImageDao.INSTANCE.getNotDownloadedUrls(db, type.type);
        }

        /**
         * Records the file every image of the URL was downloaded to.
         */
        public static void updateDownloaded(SQLiteDatabase db, String url, String path, long size) {
            // Updates by URL, not by product, so each product that refers to the same URL gets the
            // same path and size.
            DownloadImageDao.INSTANCE.updateByUrl(db, url, path, size);
        }

        /**
         * Wraps each row in the order returned and keeps the DAO's info, so insert can write it
         * back unchanged.
         */
        private static List<DownloadImage> of(List<DownloadImageInfo> infos) {
            final List<DownloadImage> images = new ArrayList<>(infos.size());
            for (DownloadImageInfo info : infos) {
                images.add(new DownloadImage(info));
            }
            return images;
        }
    }
}
