/*
 * Reads and refreshes the app's product mask, the set of SKU item GUIDs it offers. Reads go
 * through SkuHandler. syncProductMasks fetches the mask from the server once and hands the whole
 * list to SelectiveProductDao.replaceAll inside a transaction.
 */
package com.renvivel.perfectlib;

import android.database.sqlite.SQLiteDatabase;

import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.ph.database.ymk.sku.SelectiveProductDao;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;
import com.renvivel.perfectlib.ymk.utility.networkcache.Factory;
import com.renvivel.thirdparty.io.reactivex.Completable;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The app's product mask: the SKUs it offers.
 */
final class ProductMaskHelper {
    private ProductMaskHelper() {
    }

    /**
     * The SKU items of the product that are offered: those stored and not deleted.
     */
    static Set<String> getSkuGuids(String productGuid) {
        // Delegates to SkuHandler.getProductMaskSet, which collects the GUID of every item stored
        // under the product. The result is an empty set when none are stored.
        return SkuHandler.getProductMaskSet(productGuid);
    }

    /**
     * Replaces the stored mask with the server's.
     */
    static Completable syncProductMasks() {
        // Nothing is written until the response arrives; the Completable then drops the response
        // and only signals completion or failure.
        return Factory.Builder.buildNetworkSingle(Factory.Builder.getJson(NetworkManager.Uris.getProductMasks(), ProductMasksResponse.class))
                .doOnSuccess(response -> {
                    final SQLiteDatabase db = YMKDatabase.getWritableDatabase();
                    // Inside the transaction, replaceAll and its writes commit together or not at
                    // all.
                    DBUtility.runInTransaction(db, () -> SelectiveProductDao.INSTANCE.replaceAll(db, response.skuGuids));
                })
                .ignoreElement();
    }

    static final class ProductMasksResponse extends GsonBaseResponse {
        /**
         * The list is empty when the response carries no GUIDs.
         */
        final List<String> skuGuids = Collections.emptyList();
    }
}
