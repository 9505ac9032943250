/*
 * Builds foundation shade recommendations from a measured skin tone, and keeps the local data
 * those recommendations need in sync with the server. getRecommendedResult reads the enabled item
 * guids from the shade-finder cache and turns the stored SKU items into product infos. It flattens
 * them into SkuData entries that carry a L*a*b* color and an optional warmer/cooler/lighter/darker
 * table, has the native shade finder order them, and builds product sets until a distance exceeds
 * the best-match delta E. syncServer lets callers share one cached sync Completable through the
 * syncingTask reference. That sync downloads foundation products, then fetches conditional info in
 * chunks of 30 and stores it, publishing progress to subscribed callbacks.
 */
package com.renvivel.perfectlib;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import com.renvivel.common.PfCommons;
import com.renvivel.common.PfCommonsJni;
import com.renvivel.common.gson.GsonHelper;
import com.renvivel.common.io.IO;
import com.renvivel.common.network.ProgressCallback;
import com.renvivel.common.utility.EventPublisher;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.exceptions.NoShadeFinderProductException;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.perfectlib.internal.InternalErrorRetriever;
import com.renvivel.perfectlib.internal.SkipCallbackException;
import com.renvivel.perfectlib.jniproxy.CUIShadeFinder;
import com.renvivel.perfectlib.makeupcam.camera.ColorLab32f;
import com.renvivel.perfectlib.ph.database.ymk.sku.Sku;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuDao;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuDbHelper;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuItemDao;
import com.renvivel.perfectlib.ph.template.SkuTemplateUtils;
import com.renvivel.perfectlib.rh.database.ymk.conditionalinfo.ConditionalInfoDao;
import com.renvivel.perfectlib.rh.database.ymk.conditionalinfo.ConditionalInfoItem;
import com.renvivel.perfectlib.rh.database.ymk.conditionalinfo.WcldTable;
import com.renvivel.perfectlib.rh.kernelctrl.NeighborShadeResult;
import com.renvivel.perfectlib.rh.kernelctrl.networktaskmanager.conditionalinfo.ConditionalInfoResponse;
import com.renvivel.perfectlib.rh.utility.networkcache.ServiceRequestFactories;
import com.renvivel.perfectlib.rh.utility.networkcache.ShadeFinderCacheStrategies;
import com.renvivel.perfectlib.ymk.clflurry.MCSDKGetRecommendationEvent;
import com.renvivel.perfectlib.ymk.clflurry.MCSDKRecommendProductEvent;
import com.renvivel.perfectlib.ymk.model.SkuBeautyMode;
import com.renvivel.thirdparty.com.google.common.base.MoreObjects;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableSet;
import com.renvivel.thirdparty.com.google.common.collect.Lists;
import com.renvivel.thirdparty.com.google.common.collect.Maps;
import com.renvivel.thirdparty.io.reactivex.Completable;
import com.renvivel.thirdparty.io.reactivex.CompletableSource;
import com.renvivel.thirdparty.io.reactivex.Observable;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposable;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposables;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reached only through Singleton.instance because the constructor is private; that one instance
 * owns the sync state in syncingTask and clearing, while the recommendation methods are static and
 * share nothing but the native finder.
 */
final class ShadeFinderRecommendationHandler {
    /**
     * Holder class: the JVM creates the instance the first time Singleton is initialized, so no
     * explicit locking is needed for lazy creation.
     */
    static final class Singleton {
        static final ShadeFinderRecommendationHandler instance = new ShadeFinderRecommendationHandler();

        private Singleton() {
        }
    }

    /**
     * Separate holder so the native shade finder library is loaded from the native library path
     * only when a matching or neighbor call first touches shadeFinder, not when the handler class
     * itself loads.
     */
    static private final class ShadeFinderSingleton {
        static final CUIShadeFinder shadeFinder = new CUIShadeFinder(IO.makeDirPrefix(PfCommonsJni.getNativeLibraryPath()) + "libvenus_shadefinder.so");
    }

    /**
     * One candidate shade: a product paired with one of its SKU items, the color handed to the
     * native matcher, and an optional table of neighbor guids. order and distance start at zero
     * and are filled in by the native matcher; order decides the sort and distance is compared
     * with the best-match delta E.
     */
    static private final class SkuData {
        final transient ProductInfo productInfo;
        final transient SkuInfo skuInfo;
        final transient ColorLab32f lab;
        final transient WcldTable wcld;
        int order;
        float distance;

        /**
         * productInfo and skuInfo must be non-null; lab and wcld are stored as given, and
         * flattenSkuItems passes a built lab but may pass a null wcld when the payload has no
         * table for that item.
         */
        private SkuData(ProductInfo productInfo, SkuInfo skuInfo, ColorLab32f lab, WcldTable wcld) {
            this.productInfo = Objects.requireNonNull(productInfo);
            this.skuInfo = Objects.requireNonNull(skuInfo);
            this.lab = lab;
            this.wcld = wcld;
        }

        @Override
        public final String toString() {
            // Used by the debug logs that print the whole list before and after sorting, so it
            // shows the guids alongside the two values the native matcher writes.
            return MoreObjects.toStringHelper("SkuData")
                    .add("skuGuid", this.productInfo.guid)
                    .add("skuItemGuid", skuInfo.guid)
                    .add("order", this.order)
                    .add("distance", this.distance)
                    .toString();
        }
    }

    /**
     * The sync currently in flight, so concurrent syncServer calls join one run instead of
     * starting another; doFinally on the shared Completable sets it back to null once that run
     * ends.
     */
    private final AtomicReference<RecommendationHandler.SyncingTask> syncingTask = new AtomicReference<>();
    /**
     * syncServer refuses to start a sync while this is true; clearAll sets it to false when its
     * Completable terminates.
     */
    private final AtomicBoolean clearing = new AtomicBoolean();

    private ShadeFinderRecommendationHandler() {
    }

    /**
     * Asks the native finder for the neighbors of the entry at bestMatchIndex; the native call
     * fills the passed result object and reports success as a boolean.
     */
    private static NeighborShadeResult getNeighborShadeResult(ColorLab32f[] colorArray, int bestMatchIndex) {
        NeighborShadeResult result = new NeighborShadeResult();
        // A false return becomes a RuntimeException; inside the recommendation chain that ends in
        // the failure callback instead of a partial product set.
        if (!ShadeFinderSingleton.shadeFinder.GetShadeFinderNeighborShade(colorArray, bestMatchIndex, result)) {
            Log.e("ShadeFinderRecommendationHandler", "Get shade finder neighbor shade result failed.");
            throw new RuntimeException("Can't get shade finder neighbor shade result.");
        } else {
            return result;
        }
    }

    /**
     * Resolves a SKU guid and one of its item guids to the product info and the matching SkuInfo.
     * Every failure path returns absent rather than throwing: a failed mapping query, a null
     * SkuHandler, a missing SKU row, or no item whose guid matches.
     */
    private static Optional<Pair<ProductInfo, SkuInfo>> getProductAndSkuPair(String skuGuid, String skuItemGuid, boolean isMappingMode) {
        String productGuid;
        try {
            // In mapping mode the product guid comes from the product mapping row; otherwise the
            // SKU guid itself is used as the product guid.
            if (isMappingMode) {
                // call() runs the mapping query synchronously here; any Throwable it raises is
                // caught below and turned into absent.
                productGuid = ProductMappingUtility.getIdRowBySku(skuGuid, skuItemGuid).call().getProductId();
            } else {
                productGuid = skuGuid;
            }
        } catch (Throwable e) {
            Log.e("ShadeFinderRecommendationHandler", "[getProductAndSkuPair] query product mapping failed.", e);
            return Optional.absent();
        }

        SkuHandler skuHandler = SkuHandler.getInstance();
        if (skuHandler == null) {
            Log.e("ShadeFinderRecommendationHandler", "[getProductAndSkuPair] SkuHandler is null.");
            return Optional.absent();
        } else {
            Optional<Sku> skuOp = SkuDao.get(YMKDatabase.getReadableDatabase(), skuGuid);
            if (skuOp.isPresent()) {
                Sku sku = skuOp.get();
                // Builds the product info with its items for the SKU's beauty mode, then scans
                // those items for the requested one.
                ProductInfo productInfo = skuHandler.createProductInfoWithItems(SkuTemplateUtils.getBeautyMode(sku.getType()), productGuid, sku, isMappingMode);
                Iterator skuIterator = productInfo.getSkus().iterator();

                while(skuIterator.hasNext()) {
                    SkuInfo skuItem = (SkuInfo)skuIterator.next();
                    // Compared ignoring case, so "AB12" matches an item stored as "ab12".
                    if (skuItemGuid.equalsIgnoreCase(skuItem.guid)) {
                        return Optional.of(Pair.create(productInfo, skuItem));
                    }
                }
            }

            // Reached both when the SKU row is missing and when none of its items match.
            Log.e("ShadeFinderRecommendationHandler", "[getProductAndSkuPair] No matched product info and sku info. skuGuid=" + skuGuid + ", skuItemGuid=" + skuItemGuid);
            return Optional.absent();
        }
    }

    /**
     * Finds the SKU that owns an item guid. The text before the last character with code 95 is
     * first tried as a SKU guid: for "abc_7" the prefix "abc" is used if a SKU row "abc" exists.
     * When that character is absent (i is -1) or the prefix is not a SKU, the lookup falls back to
     * SkuDbHelper by item guid.
     */
    private static Optional<Pair<ProductInfo, SkuInfo>> getProductAndSkuPairByItemGuid(String skuItemGuid, boolean isMappingMode) {
        int i = skuItemGuid.lastIndexOf(95);
        if (i >= 0) {
            String skuNameGuid = skuItemGuid.substring(0, i);
            // Once the prefix SKU exists, its result is returned as is, even when absent; the
            // fallback below is not tried in that case.
            if (SkuDao.get(YMKDatabase.getReadableDatabase(), skuNameGuid).isPresent()) {
                return getProductAndSkuPair(skuNameGuid, skuItemGuid, isMappingMode);
            }
        }

        Optional<Sku> skuOp = SkuDbHelper.getSkuByItemGuid(skuItemGuid);
        if (skuOp.isPresent()) {
            return getProductAndSkuPair(skuOp.get().getSkuGuid(), skuItemGuid, isMappingMode);
        } else {
            Log.d("ShadeFinderRecommendationHandler", "[getProductAndSkuPair] No SKU can be found.");
            return Optional.absent();
        }
    }

    /**
     * Turns one guid from a wcld table into a product of the given type; null, empty or
     * unresolvable guids give absent, which the callers turn into null with orNull.
     */
    private static Optional<ShadeFinderProduct> findProduct(String skuItemGuid, boolean isMappingMode, ShadeFinderProduct.Type type) {
        if (!TextUtils.isEmpty(skuItemGuid)) {
            Optional<Pair<ProductInfo, SkuInfo>> op = getProductAndSkuPairByItemGuid(skuItemGuid, isMappingMode);
            if (op.isPresent()) {
                return Optional.of(new ShadeFinderProduct(op.get().first, op.get().second, type));
            }
        }

        return Optional.absent();
    }

    /**
     * Keeps a native neighbor only when its delta E is within neighborDelta and its index is
     * non-negative. With neighborDelta 3.0, delta 2.5 at index 4 gives the product at position 4;
     * delta 3.5 or index -1 gives absent. A delta equal to the limit is kept, because only a
     * strictly larger delta is rejected.
     */
    private static Optional<ShadeFinderProduct> toSkuDataProduct(List<SkuData> skuDatas, int index, float delta, float neighborDelta, ShadeFinderProduct.Type type) {
        if (delta > neighborDelta) {
            return Optional.absent();
        } else if (index >= 0) {
            SkuData data = skuDatas.get(index);
            return Optional.of(new ShadeFinderProduct(data.productInfo, data.skuInfo, type));
        } else {
            return Optional.absent();
        }
    }

    /**
     * Builds one SkuData for each SKU item that has a stored L*a*b* value. Products without
     * conditional info, without a parsed payload, or without a V4 lab mapping add nothing. An item
     * is taken only if it is in its product's mask and has not been taken already. Throws
     * NoShadeFinderProductException when the input list or the resulting list is empty.
     */
    private static List<SkuData> flattenSkuItems(List<ProductInfo> productInfos) {
        Log.d("ShadeFinderRecommendationHandler", "[flattenSkuItems] Flatten all items. productInfos#size()=" + productInfos.size());
        if (productInfos.isEmpty()) {
            throw new NoShadeFinderProductException("productInfos is empty.");
        } else {
            // Loads the conditional info for all product guids in one query and indexes it by
            // guid; this runs synchronously on the calling thread. Maps.uniqueIndex rejects two
            // rows with the same guid, and the key function rejects a null row.
            Map<String, ConditionalInfoItem> conditionalInfoMap = Observable.fromIterable(productInfos).map((productInfo) -> productInfo.guid).toList().map((productGuids) -> Maps.uniqueIndex(ConditionalInfoDao.INSTANCE.getByGuids(YMKDatabase.getReadableDatabase(), productGuids), (item) -> Objects.requireNonNull(item).guid)).blockingGet();
            List<SkuData> skuDatas = new ArrayList<>();
            Set<String> uniqueSkuItem = new HashSet<>();
            Iterator productIterator = productInfos.iterator();

            while (true) {
                while (productIterator.hasNext()) {
                    ProductInfo productInfo = (ProductInfo) productIterator.next();
                    ConditionalInfoItem conditionalInfoItem = conditionalInfoMap.get(productInfo.guid);
                    ConditionalInfoItem.ConditionalInfoPayload parsedInfo;
                    Optional<Map<String, float[]>> v4ItemGuidLabMappingOp;
                    // Each link of the payload may be null, and any null means the product has no
                    // lab mapping and is skipped entirely.
                    if (conditionalInfoItem != null && (parsedInfo = conditionalInfoItem.getParsedInfo()) != null && parsedInfo.shadeFinder != null && parsedInfo.shadeFinder.shadeFinderV4ItemGuidLabMapping != null) {
                        v4ItemGuidLabMappingOp = Optional.of(parsedInfo.shadeFinder.shadeFinderV4ItemGuidLabMapping);
                    } else {
                        v4ItemGuidLabMappingOp = Optional.absent();
                    }

                    if (v4ItemGuidLabMappingOp.isPresent()) {
                        Map<String, float[]> v4ItemGuidLabMapping = v4ItemGuidLabMappingOp.get();
                        // The product's mask set limits which of its items can become candidates.
                        Set<String> mask = SkuHandler.getProductMaskSet(productInfo.guid);
                        Iterator skuIterator = productInfo.getSkus().iterator();

                        while (skuIterator.hasNext()) {
                            SkuInfo skuItem = (SkuInfo) skuIterator.next();
                            // An item guid is recorded as used before its lab value is checked, so
                            // the first product listing an item claims it even if that product has
                            // no lab value for it; later products listing the same item skip it.
                            if (mask.contains(skuItem.guid) && uniqueSkuItem.add(skuItem.guid)) {
                                float[] labs = v4ItemGuidLabMapping.get(skuItem.guid);
                                if (labs != null) {
                                    // The lab array is read as L, a and b at positions 0, 1 and 2.
                                    ColorLab32f lab32f = new ColorLab32f(labs[0], labs[1], labs[2]);
                                    String v4ItemGuid = skuItem.guid;
                                    ConditionalInfoItem.ConditionalInfoPayload wcldParsedInfo;
                                    WcldTable wcldTable;
                                    // The neighbor table is looked up in the same payload; when it
                                    // is missing, wcld stays null and neighbors are later asked of
                                    // the native finder instead.
                                    if (conditionalInfoItem != null && (wcldParsedInfo = conditionalInfoItem.getParsedInfo()) != null && wcldParsedInfo.shadeFinder != null && wcldParsedInfo.shadeFinder.shadeFinderV4ItemGuidWcldMapping != null) {
                                        wcldTable = wcldParsedInfo.shadeFinder.shadeFinderV4ItemGuidWcldMapping.get(v4ItemGuid);
                                    } else {
                                        wcldTable = null;
                                    }

                                    skuDatas.add(new SkuData(productInfo, skuItem, lab32f, wcldTable));
                                }
                            }
                        }
                    }
                }

                Log.d("ShadeFinderRecommendationHandler", "[flattenSkuItems] All items are flattened. skuDatas#size()=" + skuDatas.size());
                // Empty here means every product was filtered out, for example when none had a lab
                // mapping or all items were outside the masks.
                if (skuDatas.isEmpty()) {
                    throw new NoShadeFinderProductException("skuDatas is empty.");
                }

                return skuDatas;
            }
        }
    }

    /**
     * Computes recommendations for a ShadeFinderRecommendationData and reports through the
     * callback: success and failure arrive on the main thread, and a wrong data type is posted as
     * a failure instead of being thrown. The Rx chain is handed to
     * ApplyEffectUtility.addDisposableToSkuHandler, and the work runs on io and computation
     * schedulers.
     */
    static void getRecommendedResult(RecommendationData recommendationData, final RecommendationHandler.GetRecommendedResultCallback resultCallback) {
        Objects.requireNonNull(recommendationData, "recommendationData can't be null");
        Objects.requireNonNull(resultCallback, "callback can't be null");
        Log.d("ShadeFinderRecommendationHandler", "[getRecommendedResult] start");
        if (!(recommendationData instanceof ShadeFinderRecommendationData)) {
            PfCommons.post(() -> resultCallback.onFailure(new IllegalArgumentException("Recommendation type " + RecommendationType.SHADE_FINDER + " needs a ShadeFinderRecommendationData.")));
        } else {
            ShadeFinderRecommendationData data = (ShadeFinderRecommendationData) recommendationData;
            final ShadeFinderData shadeFinderData = data.shadeFinderData;
            final ShadeFinderDeltaE shadeFinderDeltaE = data.shadeFinderDeltaE;
            // Only foundation products are turned into candidates.
            final PerfectEffect effect = PerfectEffect.FOUNDATION;
            // Mapping mode is read once, when the call starts, and used for every lookup in this
            // run.
            final boolean isMappingMode = PerfectLib.configuration.isMappingMode;
            final AtomicReference<SkuHandler.ListStatus> listStatus = new AtomicReference<>(SkuHandler.ListStatus.OK);
            ApplyEffectUtility.addDisposableToSkuHandler(
                    () -> Single.defer(() -> Single.fromFuture(new ShadeFinderCacheStrategies.ShadeFinderCacheHandler().getFromCache()))
                            .subscribeOn(Schedulers.io())
                            .flatMap((response) -> {
                                ImmutableSet<String> v4SkuItems = ImmutableSet.copyOf(response.getInfo().getItemGuids()); // enabled SKU items only
                                Log.d("ShadeFinderRecommendationHandler", "[getRecommendedResult] enabled SKU items = " + v4SkuItems);
                                // No enabled items ends the chain with
                                // NoShadeFinderProductException, which reaches
                                // resultCallback.onFailure.
                                if (v4SkuItems.isEmpty()) {
                                    return Single.error(new NoShadeFinderProductException("V4ItemGuids is empty."));
                                } else {
                                    // Reads all non-deleted SKU items on io, then converts them on
                                    // the computation scheduler into product infos limited to the
                                    // enabled item guids.
                                    return Single.fromCallable(() -> SkuItemDao.getAllSkuItemsWithoutDeleted(YMKDatabase.getReadableDatabase()))
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(Schedulers.computation())
                                            .compose(SkuHandler.getInstance().shadeFinderMetadataToInfo(effect, isMappingMode, v4SkuItems, listStatus))
                                            .map(ShadeFinderRecommendationHandler::flattenSkuItems)
                                            .map(skuDatas -> {
                                                if (skuDatas.isEmpty()) {
                                                    Log.d("ShadeFinderRecommendationHandler", "[sortSkuDatas] skuDatas is empty");
                                                    throw new NoShadeFinderProductException("skuDatas is empty.");
                                                } else {
                                                    Log.d("ShadeFinderRecommendationHandler", "[sortSkuDatas] Collect color array for Venus. skuDatas#size()=" + skuDatas.size());
                                                    // Colors are copied in list order, so position k in
                                                    // the color array and in defaultSkuDatas both refer
                                                    // to skuDatas entry k.
                                                    int skuDataCnt = skuDatas.size();
                                                    ColorLab32f[] skuDataColors = new ColorLab32f[skuDataCnt];

                                                    int backgroundValue;
                                                    for (backgroundValue = 0; backgroundValue < skuDataCnt; ++backgroundValue) {
                                                        skuDataColors[backgroundValue] = skuDatas.get(backgroundValue).lab;
                                                    }

                                                    LabColorSpace labSkinTone = shadeFinderData.getLabSkinTone();
                                                    // The caller's skin tone is converted into the
                                                    // native color type the matcher takes.
                                                    ColorLab32f skinTone = new ColorLab32f(labSkinTone.getL(), labSkinTone.getA(), labSkinTone.getB());
                                                    Log.d("ShadeFinderRecommendationHandler", "[sortSkuDatas] Get matching results.");
                                                    // toArray copies references, so the order and
                                                    // distance values the native matcher writes into
                                                    // these objects are visible through skuDatas.
                                                    SkuData[] defaultSkuDatas = skuDatas.toArray(new SkuData[0]);
                                                    // The native matcher fills in order and distance of each SkuData.
                                                    if (!ShadeFinderSingleton.shadeFinder.GetShadeFinderShadeMatching(skinTone, skuDataColors, defaultSkuDatas)) {
                                                        Log.e("ShadeFinderRecommendationHandler", "Get shade finder matching result (L*a*b*) failed.");
                                                        throw new RuntimeException("Can't get shade finder matching result.");
                                                    } else {
                                                        Log.d("ShadeFinderRecommendationHandler", "[sortSkuDatas] skuDatas=" + skuDatas);
                                                        Log.d("ShadeFinderRecommendationHandler", "[sortSkuDatas] Sort data by order.");
                                                        // Ascending by the native order, so with orders 2,
                                                        // 0, 1 the entries come out as 0, 1, 2 and the first
                                                        // is the closest match.
                                                        Collections.sort(skuDatas, (lhs, rhs) -> lhs.order - rhs.order);
                                                        Log.d("ShadeFinderRecommendationHandler", "[sortSkuDatas] skuDatas=" + skuDatas);
                                                        Log.d("ShadeFinderRecommendationHandler", "[sortSkuDatas] Return result.");
                                                        return skuDatas;
                                                    }
                                                }
                                            })
                                            .map(skuDatas -> {
                                                if (skuDatas.isEmpty()) {
                                                    Log.d("ShadeFinderRecommendationHandler", "[getBestMatchAndNeighborsList] skuDatas is empty");
                                                    throw new NoShadeFinderProductException("skuDatas is empty.");
                                                } else {
                                                    ImmutableList.Builder<ShadeFinderProductSet> builder = new ImmutableList.Builder<>();

                                                    // Walks the sorted list and stops at the first entry
                                                    // whose distance exceeds bestMatchDeltaE. With
                                                    // distances 1.2, 2.8, 4.1, 2.0 and a limit of 3.0,
                                                    // two sets are built; the last entry is never
                                                    // visited, because the list is sorted by order, not
                                                    // distance.
                                                    for (int i = 0; i < skuDatas.size(); ++i) {
                                                        SkuData skuData = skuDatas.get(i);
                                                        Optional<ShadeFinderProductSet> sOp;
                                                        if (skuData.distance > shadeFinderDeltaE.bestMatchDeltaE) {
                                                            sOp = Optional.absent();
                                                        } else {
                                                            ShadeFinderProductSet.Builder productSetBuilder = new ShadeFinderProductSet.Builder(new ShadeFinderProduct(skuData.productInfo, skuData.skuInfo, ShadeFinderProduct.Type.BEST_MATCH));

                                                            // With a stored table, neighbors come from its guids
                                                            // and are not checked against neighborDeltaE;
                                                            // without one, the native neighbors are used and
                                                            // filtered by neighborDeltaE.
                                                            if (skuData.wcld != null) {
                                                                productSetBuilder.warmer(findProduct(skuData.wcld.warmer, isMappingMode, ShadeFinderProduct.Type.WARMER).orNull());
                                                                productSetBuilder.cooler(findProduct(skuData.wcld.cooler, isMappingMode, ShadeFinderProduct.Type.COOLER).orNull());
                                                                productSetBuilder.lighter(findProduct(skuData.wcld.lighter, isMappingMode, ShadeFinderProduct.Type.LIGHTER).orNull());
                                                                productSetBuilder.darker(findProduct(skuData.wcld.darker, isMappingMode, ShadeFinderProduct.Type.DARKER).orNull());
                                                            } else {
                                                                // Passes i, the position in the sorted list, which
                                                                // matches the color array addNeighborProducts builds
                                                                // from the same list.
                                                                addNeighborProducts(skuDatas, i, shadeFinderDeltaE.neighborDeltaE, productSetBuilder);
                                                            }

                                                            sOp = Optional.of(new ShadeFinderProductSet(productSetBuilder, (byte) 0));
                                                        }

                                                        if (!sOp.isPresent()) {
                                                            break;
                                                        }

                                                        builder.add(sOp.get());
                                                    }

                                                    List<ShadeFinderProductSet> productSets = builder.build();
                                                    Log.d("ShadeFinderRecommendationHandler", "[getBestMatchAndNeighborsList] Return result. productSet size=" + productSets.size());
                                                    // An empty list still counts as success; the caller
                                                    // receives a result with no product sets rather than
                                                    // a failure.
                                                    if (productSets.isEmpty()) {
                                                        Log.w("ShadeFinderRecommendationHandler", "There has no products. Maybe the delta E is too small?");
                                                    }

                                                    Log.d("ShadeFinderRecommendationHandler", "[getRecommendedResult] productSets.size()=" + productSets.size());
                                                    return new ShadeFinderRecommendationResult(productSets);
                                                }
                                            });
                                }
                            })
                            .doOnSuccess((result) -> {
                                // Analytics run on the worker thread before the hop to the main
                                // thread. The recommendation event is sent on each success, and
                                // the product event only when at least one guid was found.
                                new MCSDKGetRecommendationEvent(MCSDKGetRecommendationEvent.Type.SHADE_FINDER).send();
                                List<ShadeFinderProductSet> productSets = result.getProductSets();
                                // A set removes duplicates, so a product appearing both as a best
                                // match and as another set's neighbor is reported once.
                                Set<String> productGuids = new HashSet<>();
                                Iterator productSetIterator = productSets.iterator();

                                while (productSetIterator.hasNext()) {
                                    ShadeFinderProductSet productSet = (ShadeFinderProductSet) productSetIterator.next();
                                    if (productSet.getBestMatch() != null) {
                                        productGuids.add(productSet.getBestMatch().getProductGuid());
                                    }

                                    if (productSet.getWarmer() != null) {
                                        productGuids.add(productSet.getWarmer().getProductGuid());
                                    }

                                    if (productSet.getCooler() != null) {
                                        productGuids.add(productSet.getCooler().getProductGuid());
                                    }

                                    if (productSet.getLighter() != null) {
                                        productGuids.add(productSet.getLighter().getProductGuid());
                                    }

                                    if (productSet.getDarker() != null) {
                                        productGuids.add(productSet.getDarker().getProductGuid());
                                    }
                                }

                                if (!productGuids.isEmpty()) {
                                    (new MCSDKRecommendProductEvent(new ArrayList<>(productGuids), MCSDKRecommendProductEvent.Type.SHADE_FINDER)).send();
                                }
                            }).observeOn(AndroidSchedulers.mainThread())
                            .subscribe((result) -> {
                                Log.d("ShadeFinderRecommendationHandler", "[getRecommendedResult] onSuccess");
                                resultCallback.onSuccess(result);
                            }, (throwable) -> {
                                Log.e("ShadeFinderRecommendationHandler", "[getRecommendedResult] failed", throwable);
                                resultCallback.onFailure(throwable);
                            })
            );
        }
    }

    /**
     * Rebuilds the color array from the sorted list so bestMatchIndex and the indexes returned by
     * the native finder all refer to positions in skuDatas. Each of the four neighbors is filtered
     * on its own by maxDelta, and a rejected one is set to null on the builder.
     */
    private static void addNeighborProducts(List<SkuData> skuDatas, int bestMatchIndex, float maxDelta, ShadeFinderProductSet.Builder builder) {
        int skuDataCnt = skuDatas.size();
        ColorLab32f[] skuDataColors = new ColorLab32f[skuDataCnt];

        int i;
        for (i = 0; i < skuDataCnt; ++i) {
            skuDataColors[i] = skuDatas.get(i).lab;
        }

        NeighborShadeResult neighborShadeResult = getNeighborShadeResult(skuDataColors, bestMatchIndex);
        builder.warmer(toSkuDataProduct(skuDatas, neighborShadeResult.warmer_item_index, neighborShadeResult.warmer_item_delta_e, maxDelta, ShadeFinderProduct.Type.WARMER).orNull());
        builder.cooler(toSkuDataProduct(skuDatas, neighborShadeResult.cooler_item_index, neighborShadeResult.cooler_item_delta_e, maxDelta, ShadeFinderProduct.Type.COOLER).orNull());
        builder.lighter(toSkuDataProduct(skuDatas, neighborShadeResult.lighter_item_index, neighborShadeResult.lighter_item_delta_e, maxDelta, ShadeFinderProduct.Type.LIGHTER).orNull());
        builder.darker(toSkuDataProduct(skuDatas, neighborShadeResult.darker_item_index, neighborShadeResult.darker_item_delta_e, maxDelta, ShadeFinderProduct.Type.DARKER).orNull());
    }

    /**
     * Builds a fresh publisher, cancelable and deferred Completable on every call, but installs
     * them only if no sync is registered. The compare-and-set loop returns a task another thread
     * installed first; the newly built one is then dropped without ever being subscribed, so it
     * does no work. cache() makes every subscriber share one run and replay its end, and doFinally
     * clears the reference so the next call starts a new sync.
     */
    private RecommendationHandler.SyncingTask getOrCreateSyncingTask() {
        final Pair<DownloadTaskCancelable, EventPublisher> pair = Pair.create(new DownloadTaskCancelable("ShadeFinderRecommendationHandler#syncServer"), new EventPublisher());
        Completable task = Completable.defer(() -> {
            DownloadTaskCancelable cancelable = pair.first;
            // This inner callback only forwards progress to the publisher; completion and failure
            // reach callers through each caller's own subscription in syncServer.
            RecommendationHandler.SyncServerCallback callback = new RecommendationHandler.SyncServerCallback() {
                @Override
                public void progress(double progress) {
                    pair.second.publish(RecommendationHandler.SyncServerCallback.class, (listener) -> listener.progress(progress));
                }

                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(Throwable throwable) {
                }
            };
            Log.d("ShadeFinderRecommendationHandler", "[syncServerInternal] start");
            // The server response lists the foundation product guids whose SKUs are downloaded
            // first.
            return (new ServiceRequestFactories.ShadeFinderRecommendFactory())
                    .build()
                    .flatMapCompletable((response) -> {
                        SkuHandler skuHandler = Objects.requireNonNull(SkuHandler.getInstance());
                        List<String> foundationIds = response.getInfo().getProductGuids();
                        // Foundation downloads cover the first 75% of the progress.
                        ProgressCallback progressCallback = (downloadProgress) -> callback.progress(downloadProgress * 0.75);
                        Log.d("ShadeFinderRecommendationHandler", "[syncServerInternal] Sync all foundation SKUs.");
                        // The pair holds the download Completable and a cancel handle; the handle
                        // is linked to the shared cancelable so cancelling the sync also cancels
                        // the download.
                        Pair downloadFoundationSkuPair = skuHandler.downloadFoundationProducts(foundationIds, progressCallback);
                        DownloadTaskCancelable downloadTask = (DownloadTaskCancelable) downloadFoundationSkuPair.second;
                        cancelable.addDisposables(Disposables.fromAction(downloadTask::cancel));
                        return (CompletableSource) downloadFoundationSkuPair.first;
                    })
                    .andThen(Completable.defer(() -> {
                        List<String> colorSkuItemGuids = SkuDao.getIdsByType(YMKDatabase.getReadableDatabase(), SkuBeautyMode.FeatureType.SKIN_TONE.toString(), false);
                        AtomicInteger receivedCount = new AtomicInteger();
                        // Ids are sent in chunks of 30, so 65 ids become requests of 30, 30 and 5.
                        // flatMapCompletable subscribes to the chunks concurrently, which is why
                        // the received count is kept in an AtomicInteger.
                        return Observable.fromIterable(Lists.partition(colorSkuItemGuids, 30))
                                .flatMapCompletable((chunk) -> (new ServiceRequestFactories.ConditionalSkuInfoFactory(chunk))
                                        .build()
                                        .doOnSuccess((resp) -> {
                                            ConditionalInfoResponse donated = resp.getResult();
                                            List<ConditionalInfoItem> items = new ArrayList<>();
                                            Iterator entryIterator = donated.results.iterator();

                                            while(entryIterator.hasNext()) {
                                                ConditionalInfoResponse.ConditionalInfoEntry entry = (ConditionalInfoResponse.ConditionalInfoEntry)entryIterator.next();
                                                // Entries without a guid or info are dropped; the
                                                // info object is re-serialized to JSON and stored as
                                                // text.
                                                if (entry != null && !TextUtils.isEmpty(entry.guid) && entry.info != null) {
                                                    items.add(ConditionalInfoItem.builder().setGuid(entry.guid).setInfo(GsonHelper.GSON.toJson(entry.info)).build());
                                                }
                                            }

                                            SQLiteDatabase db = YMKDatabase.getWritableDatabase();
                                            // Each chunk's rows are written in one transaction,
                                            // and insertOrReplace lets a later sync overwrite rows
                                            // from an earlier one.
                                            DBUtility.runInTransaction(db, () -> ConditionalInfoDao.INSTANCE.insertOrReplace(db, items));
                                            // Conditional-info progress fills the span after the
                                            // first 0.75. Each chunk reports 0.75 + 0.24 * results
                                            // received so far / total ids; for example, 30 results
                                            // out of 120 ids gives 0.75 + 0.06 = 0.81. An empty id
                                            // list yields no chunks, so the division never runs.
                                            int received = receivedCount.addAndGet(donated.results.size());
                                            PfCommons.post(() -> callback.progress(received * (double) 0.24F / colorSkuItemGuids.size() + 0.75));
                                        })
                                        .ignoreElement());
                    }))
                    .doOnComplete(() -> {
                        // Full progress is reported once every chunk has completed.
                        PfCommons.post(() -> callback.progress(1.0D));
                        Log.d("ShadeFinderRecommendationHandler", "[syncServerInternal] succeeded");
                    })
                    .doOnError((throwable) -> Log.e("ShadeFinderRecommendationHandler", "[syncServerInternal] failed", throwable));
        }).observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> syncingTask.set(null))
                .cache();

        // Compare-and-set loop: if another caller installs a task between the read and the set,
        // the loop reads again and returns that task.
        RecommendationHandler.SyncingTask installedTask;
        do {
            installedTask = syncingTask.get();
            if (installedTask != null) {
                return installedTask;
            }

            installedTask = new RecommendationHandler.SyncingTask(pair.first, pair.second, task);
        } while (!syncingTask.compareAndSet(null, installedTask));

        return installedTask;
    }

    /**
     * Starts a sync or joins the one in progress, subscribing the caller's callback for progress,
     * success and failure. Callers joining the same sync receive the same cancelable object. Any
     * failure while setting up, including a running clearAll, is posted to onFailure and a no-op
     * cancelable is returned.
     */
    final Cancelable syncServer(RecommendationHandler.SyncServerCallback progressCallback) {
        Objects.requireNonNull(progressCallback, "callback can't be null");
        Log.d("ShadeFinderRecommendationHandler", "[syncServer] start");

        RecommendationHandler.SyncingTask task;
        try {
            Objects.requireNonNull(progressCallback, "progressCallback can't be null");
            if (clearing.get()) {
                throw new IllegalStateException("clearAll() is running");
            }

            task = getOrCreateSyncingTask();
            // Progress reaches this callback through the publisher; cancelling removes the
            // listeners registered for this callback class.
            task.eventPublisher.subscribe(RecommendationHandler.SyncServerCallback.class, progressCallback);
            task.cancelable.addDisposables(Disposables.fromAction(() ->
                    task.eventPublisher.unsubscribe(RecommendationHandler.SyncServerCallback.class)));
            PerfectLib.taskDisposables.add(task.disposable);
        } catch (Throwable e) {
            PfCommons.post(() -> progressCallback.onFailure(e));
            return DownloadTaskCancelable.NOP;
        }

        // This caller's own subscription to the cached run; a caller that joins later receives the
        // same outcome, not a second sync.
        Disposable job = task.completable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    Log.d("ShadeFinderRecommendationHandler", "[syncServer] succeed");
                    progressCallback.onSuccess();
                }, (throwable) -> {
                    // SkipCallbackException marks a cancellation, so it is logged and no callback
                    // is invoked; other errors are passed through InternalErrorRetriever before
                    // reaching onFailure.
                    if (throwable instanceof SkipCallbackException) {
                        Log.d("ShadeFinderRecommendationHandler", "[syncServer] canceled.", throwable);
                    } else {
                        Log.e("ShadeFinderRecommendationHandler", "[syncServer] failed.", throwable);
                        progressCallback.onFailure(InternalErrorRetriever.wrapNoNetworkExceptionIfNecessary(throwable));
                    }
                });
        // Cancelling the returned handle also disposes this subscription.
        task.cancelable.addDisposables(job);
        return task.cancelable;
    }

    /**
     * Returns a Completable that does nothing until subscribed; it then completes on the io
     * scheduler and, on termination, sets clearing back to false so syncServer can run again.
     */
    final Completable clearAll() {
        Log.d("ShadeFinderRecommendationHandler", "[clearAll] start");
        return Completable.complete()
                .subscribeOn(Schedulers.io())
                .doOnTerminate(() -> clearing.set(false))
                .doOnComplete(() -> Log.d("ShadeFinderRecommendationHandler", "[clearAll] success"))
                .doOnError((throwable) -> Log.e("ShadeFinderRecommendationHandler", "[clearAll] failed", throwable));
    }
}
