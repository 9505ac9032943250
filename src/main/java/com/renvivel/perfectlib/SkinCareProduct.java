package com.renvivel.perfectlib;

import com.renvivel.common.reflect.Proxies;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.hc.kernelctrl.networktaskmanager.DownloadImageHelper;
import com.renvivel.perfectlib.rh.database.ymk.skincare.SkinCareProduct.ProductInfo2;
import com.renvivel.perfectlib.rh.kernelctrl.networktaskmanager.skincare.SkuInventoryResponse;
import com.renvivel.perfectlib.rh.utility.networkcache.ServiceRequestFactories;
import com.renvivel.perfectlib.ymk.utility.Nulls;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.com.google.common.collect.Lists;
import com.renvivel.thirdparty.io.reactivex.Observable;
import com.renvivel.thirdparty.io.reactivex.SingleSource;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposable;
import com.renvivel.thirdparty.io.reactivex.functions.BiConsumer;
import com.renvivel.thirdparty.io.reactivex.functions.Consumer;
import com.renvivel.thirdparty.io.reactivex.functions.Function;
import com.renvivel.thirdparty.io.reactivex.functions.Predicate;
import com.renvivel.thirdparty.io.reactivex.internal.functions.Functions;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Skin care product.
 */
public final class SkinCareProduct {

    private final String actionUrl;
    private final String brandName;
    private final String customerInfo;
    private final String imageUrl;
    private final String productId;
    private final String productName;
    private final List<SkinCareProduct> products;
    private final String skuType;
    private final String upc;

    /**
     * Represent the inventory of the SkinCare product.
     *
     * @see #getInventory(List, GetInventoryCallback)
     */
    public static final class Inventory {
        private final String skuId;
        private final int quantity;

        /**
         * Copies skuId and qty from the response item, which must be non-null.
         */
        Inventory(SkuInventoryResponse.SkuInventoryItem skuInventoryItem) {
            skuId = skuInventoryItem.skuId;
            quantity = skuInventoryItem.qty;
        }

        /**
         * @return the product ID of this product.
         */
        public final String getId() {
            return skuId;
        }

        /**
         * @return the quantity for the product of this object.
         */
        public final int getQuantity() {
            return quantity;
        }
    }

    /**
     * The callback of retrieving the product inventory.
     *
     * @see #getInventory(List, GetInventoryCallback)
     */
    public interface GetInventoryCallback {
        /**
         * If Get the inventory of products by {@link #getInventory(List, GetInventoryCallback)} success, this method will be called.
         *
         * @param results The list of the {@link Inventory} objects for the product inventory.
         */
        void onSuccess(List<Inventory> results);

        /**
         * If Get the inventory of products by {@link #getInventory(List, GetInventoryCallback)} failure, this method will be called.
         *
         * @param tr The error for failure.
         */
        void onFailure(Throwable tr);
    }

    /**
     * products is snapshotted with ImmutableList.copyOf, so a null list or a null element throws
     * NullPointerException.
     */
    SkinCareProduct(com.renvivel.perfectlib.rh.database.ymk.skincare.SkinCareProduct raw,
                    List<SkinCareProduct> products,
                    boolean skuIdMode,
                    Configuration.ImageSource imageSource) {
        final ProductInfo2 info = raw.getProductInfo();
        this.products = ImmutableList.copyOf(products);
        this.productName = Nulls.toEmpty(info.productName);
        this.brandName = Nulls.toEmpty(info.brandName);
        this.upc = Nulls.toEmpty(info.upc);
        // In skuIdMode the product ID is taken from the UPC, so getProductId and getUpc return the
        // same value.
        this.productId = Nulls.toEmpty(skuIdMode ? info.upc : info.productId);
        this.skuType = Nulls.toEmpty(info.productType);
        // imageUrl is not passed through Nulls.toEmpty; it holds whatever DownloadImageHelper
        // returns for the configured image source.
        this.imageUrl = DownloadImageHelper.getImagePath(imageSource, info.imageUrl);
        this.actionUrl = Nulls.toEmpty(info.detailUrl);
        // customInfo is checked for null before toString, and a present value is kept in its
        // string form.
        this.customerInfo = Nulls.toEmpty(info.customInfo != null ? info.customInfo.toString() : "");
    }

    /**
     * Get the inventory of products for the product ID from the server.
     *
     * @param productIds          The list of the product IDs.
     * @param getInventoryCallback The callback of the product inventory for the product IDs. Called on the main thread.
     * @throws NullPointerException if productIds or getInventoryCallback is null.
     * @see GetInventoryCallback
     */
    public static void getInventory(List<String> productIds,
                                    GetInventoryCallback getInventoryCallback) {
        final String tag = "SkinCareProduct";
        Objects.requireNonNull(productIds, "ids can't be null");
        Objects.requireNonNull(getInventoryCallback, "getInventoryCallback can't be null");
        // Snapshot of the caller's list, so later changes to productIds do not affect this call. A
        // null ID throws NullPointerException here, before any request is made.
        final ImmutableList<String> ids = ImmutableList.copyOf(productIds);
        Log.d(tag, "[getInventory] start");
        // Both success and failure are delivered through this wrapped callback, never through the
        // raw one.
        final GetInventoryCallback dispatchedCallback = Proxies.dispatchUncaughtException(GetInventoryCallback.class, getInventoryCallback);
        // IDs are requested in chunks of at most 50; 120 IDs give three requests of 50, 50 and 20.
        // An empty list sends no request and reports an empty result. One failed request fails the
        // whole call through onFailure.
        final Disposable d = Observable.fromIterable(Lists.partition(ids, 50))
                // get inventory for each partition of the IDs
                .flatMapSingle(skuIds -> new ServiceRequestFactories.SkincareInventoryFactory(skuIds)
                        .build())
                .map(responseObject -> responseObject.getResult().results)
                // merge the results
                .flatMapIterable(Functions.<List<SkuInventoryResponse.SkuInventoryItem>>identity())
                .collectInto(new ConcurrentHashMap<String, SkuInventoryResponse.SkuInventoryItem>(), new BiConsumer<Map<String, SkuInventoryResponse.SkuInventoryItem>, SkuInventoryResponse.SkuInventoryItem>() {
                    @Override
                    public void accept(Map<String, SkuInventoryResponse.SkuInventoryItem> map, SkuInventoryResponse.SkuInventoryItem skuInventoryItem) {
                        // Chunk requests can complete in any order, so items are keyed by skuId,
                        // and a repeated skuId keeps the last item put. ConcurrentHashMap rejects
                        // null keys, so an item with a null skuId fails the call.
                        map.put(skuInventoryItem.skuId, skuInventoryItem);
                    }
                })
                .flatMap(new Function<Map<String, SkuInventoryResponse.SkuInventoryItem>, SingleSource<List<Inventory>>>() {
                    @Override
                    public SingleSource<List<Inventory>> apply(final Map<String, SkuInventoryResponse.SkuInventoryItem> jobCache) {
                        // Rebuilds the result in the caller's ID order. IDs the server did not
                        // return are dropped, so the list can be shorter than the input. A
                        // duplicated input ID yields a duplicated entry.
                        return Observable.fromIterable(ids)
                                // only get the ids we expected
                                .filter(new Predicate<String>() {
                                    @Override
                                    public boolean test(String id) {
                                        return jobCache.containsKey(id);
                                    }
                                })
                                .map(new Function<String, Inventory>() {
                                    @Override
                                    public Inventory apply(final String id) {
                                        // Cannot be null, because the filter above already checked
                                        // the key.
                                        return new Inventory(Objects.requireNonNull(jobCache.get(id)));
                                    }
                                })
                                .toList();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<Inventory>>() {
                    @Override
                    public void accept(List<Inventory> results) {
                        // Both handlers run on the Android main thread because of observeOn above,
                        // as the getInventory documentation states.
                        Log.d(tag, "[getInventory] success");
                        dispatchedCallback.onSuccess(results);
                    }

                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable tr) {
                        Log.e(tag, "[getInventory] failed", tr);
                        dispatchedCallback.onFailure(tr);
                    }
                });

        // The subscription is registered in PerfectLib.taskDisposables rather than returned to the
        // caller.
        PerfectLib.taskDisposables.add(d);
    }

    /**
     * @return url to the product action
     */
    public final String getActionUrl() {
        return actionUrl;
    }

    /**
     * @return brand name of the product
     */
    public final String getBrandName() {
        return brandName;
    }

    /**
     * @return customer info
     */
    public final String getCustomerInfo() {
        return customerInfo;
    }

    /**
     * @return url of image
     */
    public final String getImageUrl() {
        return imageUrl;
    }

    /**
     * @return the product ID of this product.
     */
    public final String getProductId() {
        return productId;
    }

    /**
     * @return the product name
     */
    public final String getProductName() {
        return productName;
    }

    /**
     * @return a list of skin care products
     */
    public final List<SkinCareProduct> getProducts() {
        return products;
    }

    /**
     * @return SKU type of the product
     */
    public final String getSkuType() {
        return skuType;
    }

    /**
     * @return a UPC (Universal Product Code)
     */
    public final String getUpc() {
        return upc;
    }
}
