/*
 * Syncs the SKU catalogue from the SDK server into the database and builds ProductInfo lists from
 * it. query fetches a SkuListResponse and store writes every SKU and its items in one transaction.
 * syncServer saves the response's last-modified stamp in preferences, and checkNeedToUpdate
 * compares that stamp with the server's. Public APIs fail with "Doesn't have a valid license."
 * when no functionality is licensed, wrap callbacks with Proxies.dispatchUncaughtException, and
 * deliver successes on the main thread. Subscriptions are kept in taskDisposables or in a
 * DownloadTaskCancelable.
 */
package com.renvivel.perfectlib;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.renvivel.common.PfCommons;
import com.renvivel.common.network.ProgressCallback;
import com.renvivel.common.network.RequestTask;
import com.renvivel.common.network.ResponseConverter;
import com.renvivel.common.reflect.Proxies;
import com.renvivel.common.utility.BasicPreferences;
import com.renvivel.common.utility.DatabaseSharedPreferences;
import com.renvivel.common.utility.HttpRequest;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.perfectlib.internal.InternalErrorRetriever;
import com.renvivel.perfectlib.ph.database.ymk.sku.Sku;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuDao;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuItem;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuItemDao;
import com.renvivel.perfectlib.ph.template.SkuTemplateUtils;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.HttpRequestProviderAppender;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.perfectlib.ymk.utility.SettingHelper;
import com.renvivel.perfectlib.ymk.utility.networkcache.Factory;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableSet;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;
import com.renvivel.thirdparty.io.reactivex.Completable;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.SingleTransformer;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.disposables.CompositeDisposable;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * The SKU catalogue: synced from the SDK server into the database, and read from there. Every
 * API needs a licence.
 */
public final class SkuHandler {
    private static final String TAG = "SkuHandler";
    private static final SkuHandler INSTANCE = new SkuHandler();
    /**
     * Tasks started for the catalogue.
     */
    static final CompositeDisposable taskDisposables = new CompositeDisposable();
    /**
     * Read and written only inside the synchronized setCancelable.
     */
    private static DownloadTaskCancelable currentCancelable;

    public enum ListStatus {
        OK,
        /**
         * Some enabled items had no SKU stored.
         */
        INCOMPLETE
    }

    public interface CheckNeedToUpdateCallback {
        void onSuccess(boolean needToUpdate);

        void onFailure(Throwable throwable);
    }

    public interface SyncServerCallback {
        void progress(double progress);

        void onSuccess();

        void onFailure(Throwable throwable);
    }

    public interface GetListCallback {
        void onSuccess(List<ProductInfo> products);

        void onFailure(Throwable throwable);
    }

    private SkuHandler() {
    }

    /**
     * Null until PerfectLib is initialized.
     */
    public static SkuHandler getInstance() {
        // Also null while init is still waiting for the licence (INITIALIZING).
        return PerfectLib.isSdkInitialized() ? INSTANCE : null;
    }

    private static SharedPreferences preferences() {
        // A new wrapper is built on each call, but every wrapper reads and writes the same named
        // store.
        return new BasicPreferences(DatabaseSharedPreferences.create("SkuHandlerPreferences"));
    }

    private static boolean isUnlicensed() {
        // Any licensed functionality counts. For example, a licence with only SHADE_FINDER still
        // unlocks the catalogue.
        return PerfectLib.enabledFunctionalities.isEmpty();
    }

    private static UnsupportedOperationException noLicense() {
        return new UnsupportedOperationException("Doesn't have a valid license.");
    }

    /**
     * Whether the server's catalogue is newer than the stored one.
     */
    public void checkNeedToUpdate(CheckNeedToUpdateCallback callback) {
        final CheckNeedToUpdateCallback fwd = Proxies.dispatchUncaughtException(CheckNeedToUpdateCallback.class, callback);
        if (isUnlicensed()) {
            PfCommons.post(() -> fwd.onFailure(noLicense()));
            return;
        }
        // An empty GUID list asks for the whole catalogue. An update is needed only when the
        // server's stamp is strictly greater. A stored 900 against the server's 1000 gives true,
        // and equal stamps give false. Before any sync the stored value is Long.MIN_VALUE, so any
        // real stamp, even the response default of -1, gives true.
        taskDisposables.add(query(Collections.emptyList())
                .map(response -> response.lastModified > preferences().getLong("LAST_MODIFIED", Long.MIN_VALUE))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(fwd::onSuccess, e -> fwd.onFailure(InternalErrorRetriever.wrapNoNetworkExceptionIfNecessary(e))));
    }

    /**
     * Downloads the whole catalogue into the database.
     */
    public Cancelable syncServer(SyncServerCallback callback) {
        final SyncServerCallback fwd = Proxies.dispatchUncaughtException(SyncServerCallback.class, callback);
        if (isUnlicensed()) {
            PfCommons.post(() -> fwd.onFailure(noLicense()));
            return DownloadTaskCancelable.NOP;
        }
        // The returned cancelable holds the subscription of this sync.
        final DownloadTaskCancelable cancelable = new DownloadTaskCancelable("SkuHandler#syncServer");
        cancelable.addDisposables(query(Collections.emptyList())
                .doOnSuccess(response -> {
                    // Rows are stored before the stamp is saved. If store throws, the stamp stays
                    // old and checkNeedToUpdate keeps reporting an update.
                    store(response);
                    preferences().edit().putLong("LAST_MODIFIED", response.lastModified).commit();
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // Progress is reported only once, as 1, after everything is stored.
                    fwd.progress(1);
                    fwd.onSuccess();
                }, e -> fwd.onFailure(InternalErrorRetriever.wrapNoNetworkExceptionIfNecessary(e))));
        return cancelable;
    }

    /**
     * The stored products of the effect, each with its shades.
     */
    public void getListByEffect(PerfectEffect effect, GetListCallback callback) {
        final GetListCallback fwd = Proxies.dispatchUncaughtException(GetListCallback.class, callback);
        if (isUnlicensed()) {
            PfCommons.post(() -> fwd.onFailure(noLicense()));
            return;
        }
        taskDisposables.add(Single.fromCallable(() -> SkuItemDao.getAllSkuItemsWithoutDeleted(YMKDatabase.getReadableDatabase()))
                .subscribeOn(Schedulers.io())
                .map(items -> {
                    // The IDs of the effect's feature type, named by featureType.toString(), are
                    // the enabled set that toProducts filters items by.
                    final Set<String> ids = new HashSet<>(SkuDao.getIdsByType(YMKDatabase.getReadableDatabase(), effect.featureType.toString(), false));
                    return toProducts(items, ids, PerfectLib.configuration.isMappingMode, new AtomicReference<>(ListStatus.OK));
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(fwd::onSuccess, fwd::onFailure));
    }

    /**
     * The item GUIDs of the product that may be shown.
     */
    static Set<String> getProductMaskSet(String productGuid) {
        // Collects the GUID of every item stored under the product; the set is empty when there
        // are none.
        final Set<String> mask = new HashSet<>();
        for (SkuItem item : SkuItemDao.getBySkuGuid(YMKDatabase.getReadableDatabase(), productGuid)) {
            mask.add(item.getItemGuid());
        }
        return mask;
    }

    /**
     * The stored products of the guids, on the main thread; none without a licence, since the
     * catalogue needs one.
     */
    void getProductInfosWithGuids(List<String> productGuids, Consumer<List<ProductInfo>> callback) {
        // The licence is checked when the callable runs on the io scheduler, not at the call.
        // Without a licence the callback receives an empty list, not a failure.
        taskDisposables.add(Single.fromCallable(() -> {
            final List<ProductInfo> products = new ArrayList<>();
            if (isUnlicensed()) {
                return products;
            }
            for (String guid : productGuids) {
                // GUIDs with no stored SKU are skipped.
                final Optional<Sku> sku = SkuDao.get(YMKDatabase.getReadableDatabase(), guid);
                if (sku.isPresent()) {
                    products.add(createProductInfoWithItems(SkuTemplateUtils.getBeautyMode(sku.get().getType()), guid, sku.get(), PerfectLib.configuration.isMappingMode));
                }
            }
            return products;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(callback::accept, e -> Log.e(TAG, "[getProductInfosWithGuids]", e)));
    }

    /**
     * Makes the download the one in progress, cancelling the one before.
     */
    static synchronized void setCancelable(DownloadTaskCancelable cancelable) {
        // Setting the current cancelable again is a no-op. For example, after A then B, A is
        // cancelled and B is current, and setting B again changes nothing. Passing null cancels
        // the current one and clears it.
        if (currentCancelable != null && currentCancelable != cancelable) {
            currentCancelable.cancel();
        }
        currentCancelable = cancelable;
    }

    ProductInfo createProductInfoWithItems(BeautyMode beautyMode, String productGuid, Sku sku, boolean isMappingMode) {
        final List<SkuInfo> skus = new ArrayList<>();
        for (SkuItem item : SkuItemDao.getBySkuGuid(YMKDatabase.getReadableDatabase(), sku.getSkuGuid())) {
            // In mapping mode each shade carries the passed product GUID; otherwise it carries the
            // SKU's own GUID.
            skus.add(new SkuInfo(item, isMappingMode ? productGuid : sku.getSkuGuid()));
        }
        return new ProductInfo(productGuid, beautyMode, sku.getName(), sku.getLongName(), skus);
    }

    /**
     * Syncs the catalogue, the effect's SKUs among them, into the database; the Completable does it
     * when subscribed.
     */
    Pair<Completable, DownloadTaskCancelable> syncSkus(PerfectEffect effect, ProgressCallback progressCallback) {
        // The empty GUID list makes the request fetch the whole catalogue, whatever the effect.
        return downloadFoundationProducts(Collections.emptyList(), progressCallback);
    }

    /**
     * Downloads the foundation products (SKUs) and their items into the database; the Completable
     * does it when subscribed.
     */
    Pair<Completable, DownloadTaskCancelable> downloadFoundationProducts(List<String> skuGuids, ProgressCallback progressCallback) {
        final DownloadTaskCancelable cancelable = new DownloadTaskCancelable("SkuHandler#downloadFoundationProducts");
        // Deferred, so the licence is checked and a new request is sent on each subscription, and
        // nothing runs before then.
        final Completable download = Completable.defer(() -> {
            if (isUnlicensed()) {
                throw noLicense();
            }
            return query(skuGuids).doOnSuccess(response -> {
                // The cancel check comes before store. If it throws, the download fails with
                // nothing written.
                cancelable.throwIfCanceled();
                store(response);
                // Only the final value, 1, is posted to the progress callback.
                PfCommons.post(() -> progressCallback.onProgressChange(1));
            }).ignoreElement();
        });
        return Pair.create(download, cancelable);
    }

    /**
     * Turns the stored items into products of the effect: only the enabled items, one product per
     * SKU. Items whose SKU is missing are left out and mark the list INCOMPLETE.
     */
    SingleTransformer<List<SkuItem>, List<ProductInfo>> shadeFinderMetadataToInfo(PerfectEffect effect, boolean isMappingMode, ImmutableSet<String> enabledItems, AtomicReference<ListStatus> listStatus) {
        // Applies toProducts to each list the upstream Single emits, sharing the caller's status
        // reference.
        return items -> items.map(list -> toProducts(list, enabledItems, isMappingMode, listStatus));
    }

    private List<ProductInfo> toProducts(List<SkuItem> items, Set<String> enabledItems, boolean isMappingMode, AtomicReference<ListStatus> listStatus) {
        final SQLiteDatabase db = YMKDatabase.getReadableDatabase();
        // Keyed by SKU GUID so there is one product per SKU, in the order each SKU's first enabled
        // item appears.
        final Map<String, ProductInfo> products = new LinkedHashMap<>();
        for (SkuItem item : items) {
            // Skips items that are not enabled and items whose SKU was already built. For example,
            // with enabled items a1 and a2 of SKU A, a1 builds A and a2 is skipped.
            if (!enabledItems.contains(item.getItemGuid()) || products.containsKey(item.getSkuGuid())) {
                continue;
            }
            final com.renvivel.thirdparty.com.google.common.base.Optional<Sku> sku = SkuDao.get(db, item.getSkuGuid());
            if (!sku.isPresent()) {
                Log.w(TAG, "No SKU of item " + item.getItemGuid());
                // The status is set to INCOMPLETE and never set back, so one missing SKU marks the
                // whole list.
                listStatus.set(ListStatus.INCOMPLETE);
                continue;
            }
            // All items of the SKU are reloaded from the database here, then filtered to the
            // enabled ones below.
            final ProductInfo product = createProductInfoWithItems(SkuTemplateUtils.getBeautyMode(sku.get().getType()), sku.get().getSkuGuid(), sku.get(), isMappingMode);
            final List<SkuInfo> enabled = new ArrayList<>();
            for (SkuInfo skuInfo : product.getSkus()) {
                if (enabledItems.contains(skuInfo.guid)) {
                    enabled.add(skuInfo);
                }
            }
            // A new ProductInfo is built because its SKU list cannot be changed; the guid, mode
            // and names are copied.
            products.put(item.getSkuGuid(), new ProductInfo(product.guid, product.beautyMode, product.getName(), product.getLongName(), enabled));
        }
        return new ArrayList<>(products.values());
    }

    /**
     * The catalogue from the server: the given SKUs, or every SKU when none is given.
     */
    private static Single<SkuListResponse> query(List<String> skuGuids) {
        return Factory.Builder.buildNetworkSingle(new RequestTask.Builder<>(new HttpRequestProviderAppender(() -> {
            final HttpRequest req = new HttpRequest(NetworkManager.Uris.getSkus());
            NetworkManager.appendHeaderInfos(req);
            SettingHelper.setupCountry(req, "country");
            // The parameter is sent only when GUIDs are given, so an empty list fetches every SKU.
            // For example, ["s1", "s2"] is sent as "s1,s2".
            if (!skuGuids.isEmpty()) {
                req.addPara("skuGuids", String.join(",", skuGuids));
            }
            return req;
        }), new ResponseConverter.GsonConverter<>(GsonBaseResponse.GSON, new TypeToken<SkuListResponse>() {})));
    }

    private static void store(SkuListResponse response) {
        final SQLiteDatabase db = YMKDatabase.getWritableDatabase();
        // Each SKU is stamped with the response's lastModified, and each item is stored under its
        // parent entry's GUID. store deletes nothing itself; it only inserts or replaces by GUID.
        DBUtility.runInTransaction(db, () -> {
            for (SkuListResponse.SkuEntry entry : response.skus) {
                SkuDao.insertOrReplace(db, new Sku(entry.guid, entry.type, entry.name, entry.longName, response.lastModified));
                for (SkuListResponse.ItemEntry item : entry.items) {
                    SkuItemDao.insertOrReplace(db, new SkuItem(item.guid, entry.guid, item.name, item.longName, item.colors));
                }
            }
        });
    }

    static final class SkuListResponse extends GsonBaseResponse {
        /**
         * Stays -1 when the server sends no stamp.
         */
        long lastModified = -1;
        /**
         * The lists default to empty, so a response without SKUs or items writes nothing for them.
         */
        final List<SkuEntry> skus = Collections.emptyList();

        static final class SkuEntry {
            String guid = "";
            String type = "";
            String name = "";
            String longName = "";
            final List<ItemEntry> items = Collections.emptyList();
        }

        static final class ItemEntry {
            String guid = "";
            String name = "";
            String longName = "";
            final List<Integer> colors = Collections.emptyList();
        }
    }
}
