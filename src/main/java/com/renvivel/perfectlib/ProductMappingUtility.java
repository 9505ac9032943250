/*
 * Keeps the ProductMapping table that links the app's product IDs to SKU and SKU item GUIDs.
 * updateMappings fills the table from the server in mapping mode, queryMapping reads from product
 * ID to SKU, and getIdRowBySku reads from SKU item to product ID. Each read opens its own cursor
 * and closes it in a finally block, whether the row was found or not.
 */
package com.renvivel.perfectlib;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.renvivel.common.io.IO;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.ph.database.mcsdk.IdRow;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;
import com.renvivel.perfectlib.ymk.utility.networkcache.Factory;
import com.renvivel.thirdparty.io.reactivex.Completable;
import com.renvivel.thirdparty.io.reactivex.Single;

import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;

/**
 * In mapping mode the app's own product IDs stand for the SKUs; the mapping is stored with the
 * SKUs.
 */
final class ProductMappingUtility {
    private ProductMappingUtility() {
    }

    /**
     * In mapping mode, stores the server's mappings of the SKUs of the categories; otherwise
     * completes at once.
     */
    static Completable updateMappings(Iterable<String> categoryIds) {
        // Deferred so that the mapping-mode flag is read when the Completable is subscribed, not
        // when it is built.
        return Completable.defer(() -> {
            if (!PerfectLib.configuration.isMappingMode) {
                return Completable.complete();
            }
            // The category IDs are joined with commas into one "types" parameter; for example,
            // ["lipstick", "blush"] is sent as "lipstick,blush".
            return Factory.Builder.buildNetworkSingle(Factory.Builder.getJson(NetworkManager.Uris.getProductMappings(), MappingsResponse.class,
                    "types", String.join(",", categoryIds)))
                    .doOnSuccess(response -> {
                        final SQLiteDatabase db = YMKDatabase.getWritableDatabase();
                        // All rows of the response are written in a single transaction.
                        DBUtility.runInTransaction(db, () -> {
                            for (MappingsResponse.Mapping mapping : response.mappings) {
                                final ContentValues values = new ContentValues();
                                values.put("SkuGUID", mapping.skuGuid);
                                values.put("SkuItemGUID", mapping.skuItemGuid);
                                values.put("ProductId", mapping.productId);
                                // With CONFLICT_REPLACE, a row that clashes with a stored row on a
                                // unique key replaces that row instead of failing the insert.
                                db.insertWithOnConflict("ProductMapping", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                            }
                        });
                    })
                    .ignoreElement();
        });
    }

    static final class MappingsResponse extends GsonBaseResponse {
        /**
         * The list is empty when the response carries no mappings, so the loop writes nothing.
         */
        final List<Mapping> mappings = Collections.emptyList();

        static final class Mapping {
            String skuGuid = "";
            String skuItemGuid = "";
            String productId = "";
        }
    }

    /**
     * The SKU and item the app's product (its SKU id, or its product id when that is empty) is
     * mapped to; without a mapping the Single fails with NoSuchElementException.
     */
    static Single<IdRow> queryMapping(String productId, String skuId) {
        return Single.fromCallable(() -> {
            // TextUtils.isEmpty is also true for null. For example, skuId "" with productId "P1"
            // looks up "P1".
            final String id = TextUtils.isEmpty(skuId) ? productId : skuId;
            Cursor cursor = null;
            try {
                cursor = YMKDatabase.getReadableDatabase().query("ProductMapping", new String[]{"SkuGUID", "SkuItemGUID", "ProductId"},
                        "ProductId=?", new String[]{id}, null, null, null);
                // moveToFirst is false only when no row matched. When several rows match, only the
                // first row is used.
                if (!cursor.moveToFirst()) {
                    throw new NoSuchElementException("No SKU mapped to productId=" + id);
                }
                // The columns are read in the order of the projection: SkuGUID, SkuItemGUID,
                // ProductId.
                return new IdRow(cursor.getString(0), cursor.getString(1), cursor.getString(2));
            } finally {
                // The cursor is still null if query itself threw, so it is closed without
                // throwing.
                IO.closeNoThrow(cursor);
            }
        });
    }

    /**
     * As queryMapping, but IdRow.EMPTY without a mapping.
     */
    static Single<IdRow> queryMappingOrEmpty(String productId, String skuId) {
        // Only a missing mapping turns into IdRow.EMPTY. Any other error is rethrown unchecked, so
        // the Single still fails.
        return queryMapping(productId, skuId).onErrorReturn(e -> {
            if (e instanceof NoSuchElementException) {
                return IdRow.EMPTY;
            }
            throw Unchecked.of(e);
        });
    }

    /**
     * Looks the mapping of the SKU item up when called; without one it throws.
     */
    static Callable<IdRow> getIdRowBySku(String skuGuid, String skuItemGuid) {
        // Nothing is queried until the Callable runs, and each call queries again.
        return () -> {
            Cursor cursor = null;
            try {
                cursor = YMKDatabase.getReadableDatabase().query("ProductMapping", new String[]{"ProductId"},
                        "SkuGUID=? AND SkuItemGUID=?", new String[]{skuGuid, skuItemGuid}, null, null, null);
                if (!cursor.moveToFirst()) {
                    throw new NoSuchElementException("No product mapped to skuGuid=" + skuGuid + ", skuItemGuid=" + skuItemGuid);
                }
                // Only the ProductId column is read, so this IdRow carries just the product ID.
                return new IdRow(cursor.getString(0));
            } finally {
                IO.closeNoThrow(cursor);
            }
        };
    }
}
