/*
 * Keeps a local copy of the skin care recommendation data and uses it to answer recommendation
 * requests. A sync, started by syncServer and built by createSyncingTask, fetches the setting,
 * survey content, recommendation script and product metadata from the server. It writes products,
 * product references and image records to the database, queues preference values that are
 * committed at the end, and may refresh inventory numbers. Only one sync is active at a time,
 * through the shared syncingTask slot. getSurveyForm and getRecommendedResult read what the sync
 * stored; the latter runs the stored script through a JsExecutor and maps its output back to
 * database products. clearAll wipes the local copy and uses clearRunning and syncingTask so that
 * it and a sync each refuse to start while the other is seen running.
 */
package com.renvivel.perfectlib;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.renvivel.common.PfCommons;
import com.renvivel.common.gson.GsonHelper;
import com.renvivel.common.network.NetworkTaskManager;
import com.renvivel.common.network.RequestTask;
import com.renvivel.common.utility.BasicPreferences;
import com.renvivel.common.utility.DatabaseSharedPreferences;
import com.renvivel.common.utility.EventPublisher;
import com.renvivel.common.utility.FileUtils;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.exceptions.NoSurveySettingException;
import com.renvivel.perfectlib.exceptions.NullBaseURLsException;
import com.renvivel.perfectlib.exceptions.SkinCareRecommendationIdNotSetException;
import com.renvivel.perfectlib.exceptions.SurveySyncingException;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.hc.database.ymk.downloadimage.DownloadImageDao;
import com.renvivel.perfectlib.hc.database.ymk.downloadimage.DownloadImageInfo;
import com.renvivel.perfectlib.hc.kernelctrl.networktaskmanager.DownloadImageHelper;
import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.perfectlib.internal.InternalErrorRetriever;
import com.renvivel.perfectlib.internal.SkipCallbackException;
import com.renvivel.perfectlib.rh.database.ymk.skincare.SkinCare3ProductRelation;
import com.renvivel.perfectlib.rh.database.ymk.skincare.SkinCare3ProductRelationDao;
import com.renvivel.perfectlib.rh.database.ymk.skincare.SkinCareProductDao;
import com.renvivel.perfectlib.rh.kernelctrl.networktaskmanager.skincare.SkincareFeaturesResponse;
import com.renvivel.perfectlib.rh.kernelctrl.networktaskmanager.skincare.SkincareProductIdsResponse.ProductPayloadEntry;
import com.renvivel.perfectlib.rh.kernelctrl.networktaskmanager.skincare.SkincareProductsResponse;
import com.renvivel.perfectlib.rh.kernelctrl.networktaskmanager.skincare.SkincareSettingsResponse;
import com.renvivel.perfectlib.rh.utility.networkcache.ServiceRequestFactories;
import com.renvivel.perfectlib.ymk.clflurry.MCSDKGetRecommendationEvent;
import com.renvivel.perfectlib.ymk.clflurry.MCSDKRecommendProductEvent;
import com.renvivel.perfectlib.ymk.utility.FileDownloader;
import com.renvivel.perfectlib.ymk.utility.SettingHelper;
import com.renvivel.perfectlib.ymk.utility.networkcache.Factory;
import com.renvivel.thirdparty.com.google.common.collect.ArrayListMultimap;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableSet;
import com.renvivel.thirdparty.com.google.common.collect.Lists;
import com.renvivel.thirdparty.com.google.common.collect.Maps;
import com.renvivel.thirdparty.com.google.common.collect.Multimap;
import com.renvivel.thirdparty.com.google.common.collect.Multimaps;
import com.renvivel.thirdparty.com.google.common.util.concurrent.Uninterruptibles;
import com.renvivel.thirdparty.com.google.gson.JsonElement;
import com.renvivel.thirdparty.com.google.gson.JsonObject;
import com.renvivel.thirdparty.com.google.gson.JsonPrimitive;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;
import com.renvivel.thirdparty.io.reactivex.Completable;
import com.renvivel.thirdparty.io.reactivex.CompletableSource;
import com.renvivel.thirdparty.io.reactivex.Observable;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposable;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposables;
import com.renvivel.thirdparty.io.reactivex.functions.Action;
import com.renvivel.thirdparty.io.reactivex.functions.Consumer;
import com.renvivel.thirdparty.io.reactivex.internal.functions.Functions;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for the third skin care recommendation flow, reached through Singleton.instance. Its
 * only mutable state is the sync slot and the clear flag, which all public entry points consult
 * before doing work.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
final class SkinCare3RecommendationHandler
{
    // Holder class, so the handler is created the first time Singleton.instance is read; the JVM's
    // class initialization makes that creation happen once even when several threads read it.
    static final class Singleton
    {
        static final SkinCare3RecommendationHandler instance = new SkinCare3RecommendationHandler();

        private Singleton()
        {
        }
    }

    // Holds the sync that is in progress, or null. createSyncingTask installs a task with
    // compareAndSet, so a second syncServer call during an active sync gets the same task back.
    // The task's terminate and dispose hooks reset the slot to null. clearAll reads this slot and
    // refuses to clear while it is set.
    private final AtomicReference<RecommendationHandler.SyncingTask> syncingTask = new AtomicReference<>();
    // True while clearAll is deleting local data. syncServer, the deferred sync body and
    // getRecommendedResult all check it and fail with IllegalStateException instead of reading or
    // writing data that is being removed.
    private final AtomicBoolean clearRunning = new AtomicBoolean();

    private SkinCare3RecommendationHandler()
    {
    }

    // Downloads one image and yields its file. The helper's observable is turned into a Future and
    // awaited with getUninterruptibly, so the wait blocks a FileDownloader.DOWNLOAD_SCHEDULER
    // thread and thread interrupts do not end it. The request is a single-element list at LOW
    // priority, which is why the first file is taken. Passing the sync's cancelable lets
    // cancelling the sync reach the download.
    private static Single<File> downloadThumbnail(String url, DownloadTaskCancelable parentTaskCancelable)
    {
        return Single.fromCallable(
                () -> Uninterruptibles.getUninterruptibly(
                        DownloadImageHelper.getDownloadImageObservable(
                                Collections.singletonList(
                                        new DownloadImageHelper.DownloadComponent(url)),
                                NetworkTaskManager.TaskPriority.LOW,
                                parentTaskCancelable).map(files -> files.get(0)).toFuture()))
                     .subscribeOn(FileDownloader.DOWNLOAD_SCHEDULER);
    }

    // Fetches metadata for the given products and then, recursively, for every product they
    // reference, returning one map keyed by product id. depth starts at 1 from the caller and
    // grows by one per level of references.
    private static Single<Map<String, ProductPayloadEntry>> fetchProductsWithReferences(
            List<String> productIds, int depth)
    {
        // Ids are sent in batches of 30, one request per batch. For example, 65 ids become
        // requests of 30, 30 and 5 ids, and the entries of all responses are flattened into one
        // stream.
        return Observable
                .fromIterable(Lists.partition(productIds, 30))
                .flatMapSingle(ids -> new ServiceRequestFactories.SkincareProductFactory(ids).build())
                .map(response -> Objects.requireNonNull(response.getResult()).productIds)
                .flatMapIterable(Functions.<List<ProductPayloadEntry>>identity())
                .<Map<String, ProductPayloadEntry>>collectInto(
                        new ConcurrentHashMap<>(),
                        (map, productPayloadEntry) -> map.put(productPayloadEntry.productId, productPayloadEntry))
                .flatMap(productMap -> {
                            // Collects referenced ids that are not yet in the map. The list may
                            // hold the same id more than once when several products reference it;
                            // the map deduplicates them on the next level.
                            List<String> referencedIds = new ArrayList<>();
                            for (ProductPayloadEntry payloadEntry : productMap.values())
                            {
                                for (String referencedId : payloadEntry.getReferencedProductIds())
                                {
                                    if (productMap.containsKey(referencedId))
                                    {
                                        continue;
                                    }

                                    referencedIds.add(referencedId);
                                }
                            }

                            // Three outcomes: no missing references ends the recursion; the depth
                            // cap returns what was gathered so far; otherwise the missing ids are
                            // fetched one level deeper.
                            if (referencedIds.isEmpty())
                            {
                                return Single.just(productMap);
                            } else if (depth >= 10)
                            {
                                // The cap of 10 levels stops endless fetching when products
                                // reference each other in a cycle. Products still unresolved at
                                // that point are simply left out of the map.
                                Log.w("SkinCare3RecommendationHandler", "Product has recursive reference?");
                                return Single.just(productMap);
                            } else
                            {
                                // The deeper level's map is merged into this level's map, so the
                                // caller receives products from every level in a single map.
                                return fetchProductsWithReferences(referencedIds, depth + 1).map(
                                        referencedProductMap -> {
                                            productMap.putAll(referencedProductMap);
                                            return productMap;
                                        });
                            }
                        });
    }

    // Builds the skin analysis argument for the JavaScript recommend() call. For example, features
    // age_spot scoring 40 and wrinkle scoring 60 with skinAge 30 produce
    // {"spot":40,"wrinkle":60,"skin_age":30}. If a feature appears twice, JsonObject.add keeps the
    // later score.
    private static String buildSkinAnalysisJson(SkinCareRecommendationData recommendationData)
    {
        final Iterable<SkinAnalysisData> skinAnalysisDataList = recommendationData.skinAnalysisDataList;

        final JsonObject skinAnalysis = new JsonObject();

        for (SkinAnalysisData data : skinAnalysisDataList)
        {
            // Two feature names are renamed to the keys the script reads: age_spot becomes spot
            // and dark_circle becomes darkCircle. Every other feature keeps its own name as the
            // key.
            switch (data.getFeature())
            {
                case "age_spot":
                    skinAnalysis.add("spot", new JsonPrimitive(data.getScore()));
                    break;
                case "dark_circle":
                    skinAnalysis.add("darkCircle", new JsonPrimitive(data.getScore()));
                    break;
                default:
                    skinAnalysis.add(data.getFeature(), new JsonPrimitive(data.getScore()));
                    break;
            }
        }

        // skin_age is added after the loop, so it replaces any feature that happens to be named
        // skin_age.
        skinAnalysis.add("skin_age", new JsonPrimitive(recommendationData.skinAge));

        return GsonHelper.GSON.toJson(skinAnalysis);
    }

    // Loads the given products from the database and attaches their referenced products, following
    // the relation table recursively. The returned list keeps the order of productIds, and ids
    // that are not in the database are skipped. getRecommendedResult relies on that ordering.
    private static List<SkinCareProduct> querySkinCareProducts(boolean isMappingMode,
                                                               Configuration.ImageSource imageSource,
                                                               List<String> productIds,
                                                               int depth)
    {
        final SQLiteDatabase sqLiteDatabase = YMKDatabase.getReadableDatabase();

        final List<SkinCareProduct> products = new ArrayList<>();

        // Indexes the database rows by productId so that each requested id is looked up directly
        // instead of by scanning the list.
        final Map<String, com.renvivel.perfectlib.rh.database.ymk.skincare.SkinCareProduct> productMap =
                Maps.uniqueIndex(SkinCareProductDao.INSTANCE.getByIds(sqLiteDatabase, productIds), p -> Objects.requireNonNull(p).productId);
        Log.d("SkinCare3RecommendationHandler", "[querySkinCareProducts] match " + productMap.size() + " products from database");

        // Iterates over the requested ids rather than the database rows, which is what keeps the
        // caller's order. An id listed twice yields the product twice.
        for (String mainProductId : productIds)
        {
            final com.renvivel.perfectlib.rh.database.ymk.skincare.SkinCareProduct product = productMap.get(mainProductId);
            if (product == null)
            {
                continue;
            }

            final List<SkinCareProduct> referencedProducts;
            // The cap of 10 levels matches fetchProductsWithReferences and stops recursion through
            // cyclic references; at the cap, products get an empty reference list.
            if (depth >= 10)
            {
                Log.w("SkinCare3RecommendationHandler", "Product has recursive reference?");
                referencedProducts = Collections.emptyList();
            } else
            {
                // References come from the relation rows written by the sync, not from the product
                // payload.
                final List<String> referencedProductIds =
                        SkinCare3ProductRelationDao.INSTANCE.getReferencedIds(
                                sqLiteDatabase,
                                mainProductId);

                if (referencedProductIds.isEmpty())
                {
                    referencedProducts = Collections.emptyList();
                } else
                {
                    referencedProducts = querySkinCareProducts(
                            isMappingMode,
                            imageSource,
                            referencedProductIds,
                            depth + 1);
                }
            }

            // Each product is wrapped together with its resolved references and the mapping mode
            // and image source captured by the caller.
            products.add(new SkinCareProduct(Objects.requireNonNull(productMap.get(mainProductId)), referencedProducts, isMappingMode, imageSource));
        }

        return products;
    }

    // Delivers the survey form saved by the last successful sync. With no stored content, for
    // example before the first sync or after clearAll, the callback receives an
    // IllegalStateException. Reading and parsing run on an IO thread, and both callbacks run on
    // the main thread.
    static void getSurveyForm(RecommendationHandler.GetSurveyFormCallback callback)
    {
        Objects.requireNonNull(callback, "callback can't be null");

        // The locale is read on the calling thread before any work is scheduled, so the form is
        // built with the language in effect when the call was made.
        final String languageLocaleCode = SettingHelper.getLanguageLocaleCode();

        final Disposable disposable = Single.fromCallable(() -> {
            final String json = Preferences.preferences.getString(Preferences.KEY_SURVEY_CONTENT, "");

            if (TextUtils.isEmpty(json))
            {
                throw new IllegalStateException("There has no survey content.");
            }

            // The stored text is the survey content JSON downloaded during sync; a parse failure
            // goes to onFailure.
            final SkinCareSurveyForm.Page root = GsonHelper.GSON.fromJson(json, SkinCareSurveyForm.Page.class);

            return new SkinCareSurveyForm(root, languageLocaleCode);
        }).subscribeOn(Schedulers.io())
                           .observeOn(AndroidSchedulers.mainThread())
                           .subscribe(surveyForm -> {
                                          Log.d("SkinCare3RecommendationHandler", "[getSurveyForm] succeed");
                                          callback.onSuccess(surveyForm);
                                      }, throwable -> {
                                          Log.e("SkinCare3RecommendationHandler", "[getSurveyForm] failed.", throwable);
                                          callback.onFailure(throwable);
                                      });

        // Registers the subscription with PerfectLib.taskDisposables so that it is disposed
        // together with the library's other pending tasks.
        PerfectLib.taskDisposables.add(disposable);
    }

    // Splits a fresh product set against the database. filteredProducts receives the products that
    // are new or carry a newer lastModified. removedProducts must already hold every stored id;
    // each id found in the new set is taken out of it. Example: stored A (lastModified 5) and B
    // (5), new A (7) and C, gives filtered A and C, and leaves removed as B.
    private static void filterChangedProducts(
            Map<String, ProductPayloadEntry> newRecommendationProducts,
            Map<String, ProductPayloadEntry> filteredProducts,
            List<String> removedProducts)
    {
        final Map<String, com.renvivel.perfectlib.rh.database.ymk.skincare.SkinCareProduct> productMap =
                Maps.uniqueIndex(SkinCareProductDao.INSTANCE.getAll(YMKDatabase.getReadableDatabase()),
                                 p -> Objects.requireNonNull(p).productId);

        for (Map.Entry<String, ProductPayloadEntry> entry : newRecommendationProducts.entrySet())
        {
            final String productId = entry.getKey();
            final ProductPayloadEntry newProduct = entry.getValue();

            // Removing each incoming id leaves only stored products that the new recommendation no
            // longer lists.
            removedProducts.remove(productId);

            final com.renvivel.perfectlib.rh.database.ymk.skincare.SkinCareProduct existingProduct = productMap.get(productId);
            // An equal lastModified counts as unchanged, so that product is neither rewritten nor
            // re-downloaded.
            if (existingProduct == null || existingProduct.lastModified < newProduct.lastModified)
            {
                filteredProducts.put(productId, newProduct);
            }
        }
    }

    // Builds the sync pipeline, or returns the one already running. The Completable is deferred,
    // so building it does no work; cache() makes every subscriber share one run and its outcome.
    // The loop at the end publishes the task into syncingTask.
    private RecommendationHandler.SyncingTask createSyncingTask()
    {
        // One cancelable is shared by every stage and thumbnail download; each stage calls
        // throwIfCanceled before starting network work.
        final DownloadTaskCancelable cancelable = new DownloadTaskCancelable("SkinCare3RecommendationHandler#syncServer");
        // Carries progress updates to the callbacks that syncServer subscribes, so a caller that
        // joins a running sync also receives its progress.
        final EventPublisher eventPublisher = new EventPublisher();

        // The body runs when the cached Completable is first subscribed, at which point the
        // configuration is read and the clear flag is checked.
        final Completable completable = Completable.defer(() -> {
            // The task slot is already set here, so a clearAll starting later sees this sync.
            if (clearRunning.get())
            {
                throw new IllegalStateException("clearAll() is running");
            }

            // Internal callback in which only progress does anything: it republishes the value to
            // the subscribed callbacks. Success and failure are reported by syncServer's own
            // subscription.
            final RecommendationHandler.SyncServerCallback syncServerCallback =
                    new RecommendationHandler.SyncServerCallback() {
                        @Override
                        public void onSuccess()
                        {
                        }

                        @Override
                        public void onFailure(Throwable t)
                        {
                        }

                        @Override
                        public void progress(final double progress)
                        {
                            eventPublisher.publish(RecommendationHandler.SyncServerCallback.class, callback -> callback.progress(progress));
                        }
                    };

            // Images are downloaded to disk only when the configured image source is FILE;
            // otherwise only their URLs are recorded.
            final boolean needToDownloadThumbnail = PerfectLib.configuration.imageSource == Configuration.ImageSource.FILE;
            final String surveyId = PerfectLib.configuration.skinCareSurveyId;
            final String settingId = PerfectLib.configuration.skinCareSettingId;

            Log.d("SkinCare3RecommendationHandler",
                  "[syncServerInternal] needToDownloadThumbnail=" + needToDownloadThumbnail +
                  ", surveyId=" + surveyId + ", settingId=" + settingId);

            // A setting id is required because it selects the recommendation rule; the survey id
            // may be empty, in which case the survey stage is skipped.
            if (TextUtils.isEmpty(settingId))
            {
                throw new SkinCareRecommendationIdNotSetException("Doesn't have skin care setting ID.");
            }

            // Receives the database update action built once the products are ready, so it can be
            // run later in the chain.
            final AtomicReference<Action> deleteUnusedRef = new AtomicReference<>();
            // Collects the survey content, recommendation setting, script and sync markers. They
            // are committed only in the final step, so a failed or cancelled sync leaves the
            // previously stored values in place.
            final SharedPreferences.Editor editor = Preferences.preferences.edit();

            // Progress runs from 0 to 1: 0.1 after the first requests, 0.2 for the survey, 0.4 for
            // the script, 0.6 for product metadata, up to 0.99 while older images download, and 1
            // at the end.
            PfCommons.post(() -> syncServerCallback.progress(0));

            // Waits for all three responses, the recommendation settings, the extra product info
            // and the feature flags, before continuing; an error in any of them fails the sync.
            return Single.zip(
                    new ServiceRequestFactories
                                .SdkSkinCareRecommendationFactory()
                                .build(),
                    new ServiceRequestFactories.SkincareExtraInfoFactory().build(),
                    new ServiceRequestFactories.SkincareFeaturesFactory().build(),
                    (response,
                     skincareProductsResponse,
                     skincareFeaturesResponse) -> {
                        cancelable.throwIfCanceled();

                        final SkincareProductsResponse.SkincareProductsResult productsResult =
                                Objects.requireNonNull(skincareProductsResponse.getResult()).result;
                        // Extra product info is kept as raw JSON text, or null when the response
                        // carries no products; it is later passed to the script and updated by
                        // updateInventory.
                        final String jsonExtraProduct = (productsResult == null || productsResult.products == null) ? null : productsResult.products.toString();

                        final SkincareFeaturesResponse.SkincareFeatures skincareFeatures =
                                skincareFeaturesResponse.getResult().result;
                        // Only a CheckInventory value equal to "true", ignoring case, turns
                        // inventory checking on.
                        final boolean checkInventory = skincareFeatures != null && "true".equalsIgnoreCase(skincareFeatures.CheckInventory);

                        Log.d("SkinCare3RecommendationHandler",
                              "[syncServerInternal] Check inventory status : "
                              .concat(checkInventory ? "true" : "false"));

                        final SharedPreferences preferences = new BasicPreferences(DatabaseSharedPreferences.create("SkinCare3Preferences"));
                        // The flag is saved in the separate SkinCare3Preferences store, as "false"
                        // when the feature is absent or empty, so updateInventory can read it even
                        // when a later sync finds the data up to date.
                        if (skincareFeatures == null || TextUtils.isEmpty(skincareFeatures.CheckInventory))
                        {
                            preferences.edit().putString(Preferences.KEY_FEATURE_CHECK_INVENTORY, "false").commit();
                        } else
                        {
                            preferences.edit().putString(Preferences.KEY_FEATURE_CHECK_INVENTORY, skincareFeatures.CheckInventory).commit();
                        }

                        // Unlike most values, extra info is committed at once, outside the shared
                        // editor, so it is written even if a later stage fails.
                        Preferences.preferences
                                .edit()
                                .putString(Preferences.KEY_RECOMMENDATION_EXTRA_INFO, jsonExtraProduct)
                                .commit();

                        // A settings response without a result throws NullPointerException and
                        // fails the sync.
                        return Objects.requireNonNull(response.getResult());
                    })
                         .doOnSuccess(v -> PfCommons.post(() -> syncServerCallback.progress(0.1)))
                         .flatMapCompletable((SkincareSettingsResponse recommendationSettingsResponse) -> {

                             final SkincareSettingsResponse.SettingsResult settingsResult = recommendationSettingsResponse.result;
                             // A missing result is given lastModified -1, which can never pass the
                             // up-to-date test below.
                             final long lastModified = settingsResult != null ? settingsResult.lastModified : -1;

                             // Data counts as current when the server's lastModified is positive,
                             // no newer than the stored one, and the survey and setting ids equal
                             // those of the last sync. Example: server 1000, stored 1000, same
                             // ids, so only updateInventory runs. With a changed survey id
                             // everything is downloaded again.
                             if (lastModified > 0 &&
                                 Preferences.preferences.getLong(Preferences.KEY_LAST_MODIFIED, Long.MIN_VALUE) >= lastModified
                                 && surveyId.equals(Preferences.preferences.getString(Preferences.KEY_LAST_SURVEY_ID, null))
                                 && settingId.equals(Preferences.preferences.getString(Preferences.KEY_LAST_SETTING_ID, null)))
                             {
                                 Log.d("SkinCare3RecommendationHandler", "[syncServerInternal] up-to-date");
                                 return updateInventory();
                             }

                             // update last modified property before checking null value
                             editor.putString(Preferences.KEY_LAST_SURVEY_ID, surveyId)
                                   .putString(Preferences.KEY_LAST_SETTING_ID, settingId)
                                   .putLong(Preferences.KEY_LAST_MODIFIED, lastModified);

                             // The server has no recommendation data, so the local copy is cleared
                             // and nothing else is downloaded. The queued markers are still
                             // committed in the final step.
                             if (settingsResult == null)
                             {
                                 Log.d("SkinCare3RecommendationHandler", "[syncServerInternal] no recommendation data");

                                 clearLocalData();

                                 return Completable.complete();
                             }

                             // The stages below build their URLs from baseURLs, so missing URLs
                             // stop the sync with NullBaseURLsException.
                             if (Objects.isNull(settingsResult.baseURLs))
                             {
                                 throw new NullBaseURLsException("BaseURLs is Null.");
                             }

                             // Three stages that concatArray runs one after another: the survey
                             // content, then the rule with its products, then images for records
                             // that still lack a file.
                             final CompletableSource[] completables = new CompletableSource[3];

                             final Completable surveyContentCompletable;
                             // Without a survey id there is nothing to download, and getSurveyForm
                             // will keep returning any older stored content.
                             if (TextUtils.isEmpty(surveyId))
                             {
                                 surveyContentCompletable = Completable.complete();
                             } else
                             {
                                 // Example: surveyContentUrl plus surveyId "s1" becomes the same
                                 // URL with the query parameter surveyId=s1 appended.
                                 final String surveyContentUrl = Uri.parse(settingsResult.baseURLs.surveyContentUrl)
                                                                    .buildUpon()
                                                                    .appendQueryParameter("surveyId", surveyId)
                                                                    .build()
                                                                    .toString();
                                 cancelable.throwIfCanceled();

                                 // Deferred so that the cancel check and the request happen only
                                 // when this stage's turn comes in the concatenation.
                                 surveyContentCompletable = Single
                                         .defer(() -> {
                                             cancelable.throwIfCanceled();

                                             Log.d("SkinCare3RecommendationHandler", "[downloadSurveyContent] start url=" + surveyContentUrl);
                                             return new Factory
                                                     .StringResponseBuilder(surveyContentUrl, RequestTask.RequestMethod.GET)
                                                     .build();
                                         })
                                         .doOnSuccess(surveyContentResponse -> {
                                             // The raw survey JSON is only queued in the editor;
                                             // getSurveyForm sees it after the final commit.
                                             editor.putString(Preferences.KEY_SURVEY_CONTENT, surveyContentResponse.getResult());

                                             PfCommons.post(() -> syncServerCallback.progress(0.2));

                                             Log.d("SkinCare3RecommendationHandler", "[downloadSurveyContent] end");
                                         })
                                         .doOnError(throwable -> Log.e("SkinCare3RecommendationHandler", "[downloadSurveyContent] failed", throwable))
                                         .ignoreElement();
                             }
                             completables[0] = surveyContentCompletable;

                             // The rule is fetched from recommendationSettingUrlV2 with the
                             // configured setting id as a query parameter.
                             final String recommendRuleUrl = Uri.parse(settingsResult.baseURLs.recommendationSettingUrlV2)
                                                                .buildUpon()
                                                                .appendQueryParameter("settingId", settingId)
                                                                .build()
                                                                .toString();

                             // Stage two: downloads the rule, then the script it names, then the
                             // product metadata for the product ids listed in the rule, and
                             // applies the database changes.
                             completables[1] = Single
                                             .defer(() -> {
                                                 cancelable.throwIfCanceled();

                                                 Log.d("SkinCare3RecommendationHandler", "[downloadRecommendRule] start url=" + recommendRuleUrl);
                                                 return new Factory.StringResponseBuilder(recommendRuleUrl, RequestTask.RequestMethod.GET).build();
                                             })
                                             .flatMap(recommendationSettingResponse -> {
                                                 final String responseJson = recommendationSettingResponse.getResult();
                                                 // The rule JSON is stored verbatim because
                                                 // getRecommendedResult passes it to the script as
                                                 // its first argument.
                                                 editor.putString(Preferences.KEY_RECOMMENDATION_SETTING, responseJson);
                                                 PfCommons.post(() -> syncServerCallback.progress(0.30000000000000004));

                                                 cancelable.throwIfCanceled();

                                                 // The rule is parsed only to read scriptPath and
                                                 // productIds; the stored text is left as received.
                                                 final RecommendationSetting recommendationSetting =
                                                         GsonHelper.GSON.fromJson(responseJson, RecommendationSetting.class);
                                                 // The script comes from the URL given by the rule's
                                                 // scriptPath, and its text is queued for storage
                                                 // as-is.
                                                 return new Factory.StringResponseBuilder(recommendationSetting.scriptPath, RequestTask.RequestMethod.GET).build()
                                                        .map(recommendationJsResponse -> {

                                                            editor.putString(Preferences.KEY_RECOMMENDATION_JS, recommendationJsResponse.getResult());
                                                            PfCommons.post(() -> syncServerCallback.progress(0.4));

                                                            // The rule's product id list, deduplicated, drives
                                                            // the product fetch.
                                                            return new ArrayList<>(recommendationSetting.getProductIdSet());
                                                        });
                                             })
                                             .doOnSuccess(productIds -> Log.d("SkinCare3RecommendationHandler", "[downloadRecommendRule] end"))
                                             .doOnError(throwable -> Log.e("SkinCare3RecommendationHandler", "[downloadRecommendRule] failed", throwable))
                                             .flatMapCompletable(productIds -> {
                                                 // These collections are written in one callback and
                                                 // read in later ones and in the database action, so
                                                 // they use synchronized or concurrent types.
                                                 final Map<String, ProductPayloadEntry> filteredProducts = new ConcurrentHashMap<>();
                                                 final List<String> removedProducts = Collections.synchronizedList(new ArrayList<>());
                                                 final Multimap<String, DownloadImageInfo.Builder> imageInfoMap = Multimaps.synchronizedMultimap(ArrayListMultimap.create());

                                                 return Single
                                                         .defer(() -> {
                                                             cancelable.throwIfCanceled();

                                                             Log.d("SkinCare3RecommendationHandler", "[downloadProducts] start");

                                                             // Depth 1 is the starting level for the reference
                                                             // recursion and its cap of 10.
                                                             return fetchProductsWithReferences(productIds, 1);
                                                         })
                                                         .doOnSuccess(newRecommendationProducts -> {
                                                             Log.d("SkinCare3RecommendationHandler",
                                                                   newRecommendationProducts.size() + " product metadata queried");

                                                             // Seeds the removal list with every stored product
                                                             // id; filterChangedProducts then drops the ones that
                                                             // are still wanted.
                                                             removedProducts.addAll(SkinCareProductDao.INSTANCE.getProductIds(YMKDatabase.getReadableDatabase()));
                                                             filterChangedProducts(newRecommendationProducts, filteredProducts, removedProducts);

                                                             Log.d("SkinCare3RecommendationHandler",
                                                                   filteredProducts.size() + " new products; " +
                                                                   removedProducts.size() + " removed products");

                                                             PfCommons.post(() -> syncServerCallback.progress(0.6000000000000001));
                                                         })
                                                         .flatMap(newRecommendationProducts -> {
                                                             // for downloading the thumbnails, which can avoid downloading the same images
                                                             final Map<String, Single<File>> thumbnailDownloadTasks = new HashMap<>();

                                                             // Only new or changed products get image records and
                                                             // downloads; unchanged products keep the image rows
                                                             // they already have.
                                                             for (Map.Entry<String, ProductPayloadEntry> entry : filteredProducts.entrySet())
                                                             {
                                                                 final String productId = entry.getKey();
                                                                 final ProductPayloadEntry payloadEntry = entry.getValue();

                                                                 final String thumbnailUrl = payloadEntry.getImageUrl();

                                                                 if (!TextUtils.isEmpty(thumbnailUrl))
                                                                 {
                                                                     // Every product gets its own image record even when
                                                                     // several products share one URL, so each record can
                                                                     // later be found by its product id.
                                                                     imageInfoMap.put(
                                                                             thumbnailUrl,
                                                                             new DownloadImageInfo.Builder()
                                                                                     .setUrl(thumbnailUrl)
                                                                                     .setReferenceId(productId)
                                                                                     .setType(DownloadImageDao.Type.SKIN_CARE_3));

                                                                     // The URL check shares one download among products
                                                                     // that use the same image; image records are still
                                                                     // created when downloads are off.
                                                                     if (!needToDownloadThumbnail || thumbnailDownloadTasks.containsKey(thumbnailUrl))
                                                                     {
                                                                         continue;
                                                                     }

                                                                     thumbnailDownloadTasks.put(
                                                                             thumbnailUrl,
                                                                             downloadThumbnail(thumbnailUrl, cancelable));
                                                                 }
                                                             }

                                                             // Runs the distinct downloads; on each success the
                                                             // file path and size are copied into every record
                                                             // that uses that URL. A failed download fails this
                                                             // stage.
                                                             final Observable<File> thumbnailDownloadObservable = Observable
                                                                     .fromIterable(thumbnailDownloadTasks.entrySet())
                                                                     .flatMapSingle(entry -> {
                                                                         final String url = entry.getKey();

                                                                         return entry
                                                                                 .getValue()
                                                                                 .doOnSuccess(file -> {
                                                                                     Log.d("SkinCare3RecommendationHandler",
                                                                                           "[getThumbnailDownloadTasks] download successfully. url=" + url);

                                                                                     // imageInfoMap.get(url) gives all builders for that
                                                                                     // URL, so one download fills the records of every
                                                                                     // product sharing it.
                                                                                     for (DownloadImageInfo.Builder infoBuilder : imageInfoMap.get(url))
                                                                                     {
                                                                                         infoBuilder.setPath(file.getAbsolutePath())
                                                                                                    .setSize(file.length());
                                                                                     }

                                                                                     Log.d("SkinCare3RecommendationHandler",
                                                                                           "[getThumbnailDownloadTasks] builder updated. url=" + url);
                                                                                 })
                                                                                 .doOnError(throwable -> Log.e("SkinCare3RecommendationHandler",
                                                                                                               "[getThumbnailDownloadTasks] download failed. url=" + url, throwable));
                                                                     });

                                                             // Pairs the number of distinct downloads with the
                                                             // stream that performs them; the count is the
                                                             // denominator for progress.
                                                             final Pair<Integer, Observable<File>> result = Pair.create(
                                                                     thumbnailDownloadTasks.size(), thumbnailDownloadObservable);

                                                             final int total = result.first;
                                                             final AtomicInteger count = new AtomicInteger();
                                                             return result.second
                                                                     .doOnNext((Consumer<File>) file -> PfCommons.post(() -> {
                                                                         // Example: the first of two downloads gives 0.4 +
                                                                         // 0.2 * (1.0 / 2 + 1) = 0.7. With downloads off the
                                                                         // stream is empty and no value is posted.
                                                                         final double downloadProgress =
                                                                                 0.4 + 0.2 * ((double) count.incrementAndGet() / total + 1);
                                                                         syncServerCallback.progress(downloadProgress);
                                                                     }))
                                                                     .ignoreElements()
                                                                     .toSingleDefault(newRecommendationProducts);
                                                         })
                                                         .doOnSuccess(newRecommendationProducts -> {
                                                             // The database work is stored as an action rather
                                                             // than run here, so it can be run after the
                                                             // downloads have finished in the next step.
                                                             deleteUnusedRef.set((Action) () -> {
                                                                 final List<DownloadImageInfo> deletedDownloadImageInfo = new ArrayList<>();
                                                                 final SQLiteDatabase sqLiteDatabase = YMKDatabase.getWritableDatabase();
                                                                 // Product, relation and image rows change inside one
                                                                 // transaction, so the tables are updated together.
                                                                 DBUtility.runInTransaction(
                                                                         YMKDatabase.getWritableDatabase(),
                                                                         () -> {
                                                                             for (ProductPayloadEntry entry : filteredProducts.values())
                                                                             {
                                                                                 SkinCareProductDao.INSTANCE.insertOrReplace(
                                                                                         sqLiteDatabase,
                                                                                         com.renvivel.perfectlib.rh.database.ymk.skincare.SkinCareProduct.builder()
                                                                                                 .setProductId(entry.productId)
                                                                                                 .setPayload(GsonHelper.GSON.toJson(entry.payload))
                                                                                                 .setLastModified(entry.lastModified)
                                                                                                 .build());
                                                                             }

                                                                             // Iterating a synchronized list requires holding its
                                                                             // lock.
                                                                             synchronized (removedProducts)
                                                                             {
                                                                                 for (String removedProductId : removedProducts)
                                                                                 {
                                                                                     SkinCareProductDao.INSTANCE.deleteById(sqLiteDatabase, removedProductId);

                                                                                     final List<DownloadImageInfo> localDownloadImageInfo =
                                                                                             DownloadImageDao.INSTANCE.getByReferenceId(sqLiteDatabase, removedProductId);

                                                                                     // The removed product's image rows are deleted
                                                                                     // first, so the lookup below sees only the rows of
                                                                                     // other products.
                                                                                     DownloadImageDao.INSTANCE.deleteByReferenceId(sqLiteDatabase, removedProductId);

                                                                                     for (DownloadImageInfo info : localDownloadImageInfo)
                                                                                     {
                                                                                         // A file is queued for deletion only when no
                                                                                         // remaining row still uses its URL; a thumbnail
                                                                                         // shared with a kept product stays on disk.
                                                                                         if (!DownloadImageDao.INSTANCE.getByUrl(sqLiteDatabase, info.getUrl()).isEmpty())
                                                                                         {
                                                                                             continue;
                                                                                         }

                                                                                         deletedDownloadImageInfo.add(info);
                                                                                     }
                                                                                 }
                                                                             }

                                                                             // delete all existing relations before inserting the new ones
                                                                             SkinCare3ProductRelationDao.INSTANCE.deleteAll(sqLiteDatabase);

                                                                             // Relations are rebuilt from the full product map,
                                                                             // not just the changed products, because all
                                                                             // relation rows were deleted above.
                                                                             for (ProductPayloadEntry payloadEntry : newRecommendationProducts.values())
                                                                             {
                                                                                 for (String referencedProductId : payloadEntry.getReferencedProductIds())
                                                                                 {
                                                                                     SkinCare3ProductRelationDao.INSTANCE.insertOrReplace(
                                                                                             sqLiteDatabase,
                                                                                             SkinCare3ProductRelation
                                                                                                     .builder()
                                                                                                     .setProductId(payloadEntry.productId)
                                                                                                     .setReferencedId(referencedProductId)
                                                                                                     .build());
                                                                                 }
                                                                             }

                                                                             // Same locking as the removal list: the synchronized
                                                                             // multimap must be held while its values are
                                                                             // iterated.
                                                                             synchronized (imageInfoMap)
                                                                             {
                                                                                 for (DownloadImageInfo.Builder builder : imageInfoMap.values())
                                                                                 {
                                                                                     DownloadImageDao.INSTANCE.insertOrReplace(sqLiteDatabase, builder.build());
                                                                                 }
                                                                             }
                                                                         });

                                                                 // Files are deleted after the transaction so that
                                                                 // file system work is outside it; an empty path
                                                                 // means nothing was downloaded.
                                                                 for (DownloadImageInfo deletedImageInfo : deletedDownloadImageInfo)
                                                                 {
                                                                     Log.d("SkinCare3RecommendationHandler",
                                                                           "[downloadProducts] delete download image=" + deletedImageInfo.getContentValues());
                                                                     if (!TextUtils.isEmpty(deletedImageInfo.getPath()))
                                                                     {
                                                                         FileUtils.deleteRecursive(new File(deletedImageInfo.getPath()));
                                                                     }
                                                                 }

                                                                 Log.d("SkinCare3RecommendationHandler",
                                                                       "[downloadProducts] " + filteredProducts.size() + " products and " + imageInfoMap.size() +
                                                                       " images has been inserted or updated to database");

                                                                 Log.d("SkinCare3RecommendationHandler",
                                                                       "[downloadProducts] " + deletedDownloadImageInfo.size() +
                                                                       " download images has been remove from database and file system");

                                                             });

                                                             Log.d("SkinCare3RecommendationHandler", "[downloadProducts] end");
                                                         })
                                                         .doOnError(throwable -> Log.e("SkinCare3RecommendationHandler", "[downloadProducts] failed", throwable))
                                                         .flatMapCompletable(newRecommendationProducts -> {
                                                             // Applies the stored database action now; any
                                                             // exception from it is rethrown wrapped in a
                                                             // RuntimeException, which fails the sync.
                                                             try
                                                             {
                                                                 //noinspection ConstantConditions
                                                                 deleteUnusedRef.get().run();
                                                             } catch (Exception e)
                                                             {
                                                                 throw new RuntimeException(e);
                                                             }

                                                             // After the products are saved, inventory is
                                                             // refreshed from the new data.
                                                             return updateInventory();
                                                         });
                                             });

                             // Stage three, only when images are stored as files: it downloads the
                             // images whose records have no file yet and stores each path and size
                             // by URL.
                             completables[2] = !needToDownloadThumbnail
                                     ? Completable.complete()
                                     : Completable
                                             .defer(() -> {
                                                 cancelable.throwIfCanceled();

                                                 Log.d("SkinCare3RecommendationHandler", "[downloadThumbnailsForOlderRecords]"
                                                                                         + " Start download the images that haven't downloaded");

                                                 // The URL list is read when this stage starts, after
                                                 // stage two has committed its rows.
                                                 final List<String> thumbnailUrls =
                                                         DownloadImageDao.INSTANCE.getNotDownloadedUrls(YMKDatabase.getReadableDatabase(),
                                                                                                        DownloadImageDao.Type.SKIN_CARE_3);

                                                 final int thumbnailCount = thumbnailUrls.size();
                                                 Log.d("SkinCare3RecommendationHandler", "[downloadThumbnailsForOlderRecords]"
                                                                                         + " " + thumbnailCount + " images need to be downloaded");

                                                 final AtomicInteger count = new AtomicInteger();

                                                 return Observable
                                                         .fromIterable(thumbnailUrls)
                                                         .flatMapSingle(url -> downloadThumbnail(url, cancelable)
                                                                 .doOnSuccess(file -> {
                                                                     Log.d("SkinCare3RecommendationHandler", "[processProducts] Download success url=" + url);

                                                                     SQLiteDatabase sqLiteDatabase = YMKDatabase.getWritableDatabase();

                                                                     DownloadImageDao.INSTANCE.updateByUrl(sqLiteDatabase, url, file.getAbsolutePath(), file.length());

                                                                     // Example: the second of four images gives 0.8 +
                                                                     // 0.19 * 2 / 4 = 0.895, so this stage moves progress
                                                                     // from 0.8 toward 0.99.
                                                                     double downloadProgress = 0.8 + 0.19 * count.incrementAndGet() / thumbnailCount;

                                                                     PfCommons.post(() -> syncServerCallback.progress(downloadProgress));
                                                                 })
                                                                 .doOnError(throwable -> Log.e("SkinCare3RecommendationHandler", "[processProducts] Download failed url=" + url, throwable)))
                                                         .toList()
                                                         .doOnSuccess(files -> Log.d("SkinCare3RecommendationHandler", "[downloadThumbnailsForOlderRecords]"
                                                                                                                       + " Download images success"))
                                                         .ignoreElement();
                                             })
                                             .subscribeOn(Schedulers.io());

                             // The stages run in order, and the first error stops the remaining
                             // ones.
                             return Completable.concatArray(completables);
                         })
                         .andThen(Completable.fromAction(() -> {
                             // The final step runs only after every stage has succeeded. It runs
                             // the stored database action if one was set, commits the queued
                             // preferences, and reports progress 1.
                             final Action deleteUnused = deleteUnusedRef.get();
                             if (deleteUnused != null)
                             {
                                 deleteUnused.run();
                             }

                             // Committing here is what makes the new lastModified and ids count
                             // for the next up-to-date check; a failure earlier means the next
                             // sync downloads everything again.
                             editor.commit();

                             PfCommons.post(() -> syncServerCallback.progress(1));
                         }).subscribeOn(Schedulers.io()));
        }).doOnTerminate(() -> syncingTask.set(null))
                             .doOnDispose(() -> syncingTask.set(null))
                             .cache();

        // Compare-and-set loop: if a task already occupies the slot, it is returned and the newly
        // built one is discarded without having done any work; otherwise the new task is
        // installed, and the loop retries when another thread wins the race.
        while (true)
        {
            final RecommendationHandler.SyncingTask existTask = syncingTask.get();
            if (existTask != null)
            {
                return existTask;
            }

            final RecommendationHandler.SyncingTask newTask = new RecommendationHandler.SyncingTask(cancelable, eventPublisher, completable);
            if (syncingTask.compareAndSet(null, newTask))
            {
                return newTask;
            }
        }
    }

    // Refreshes inventory quantities inside the stored extra product info. It does nothing unless
    // the saved feature flag is "true" and extra info exists. Quantities are first reset to 0,
    // then looked up by UPC for the stored products. JSON errors end it quietly, while a failed
    // lookup fails the returned Completable.
    private static Completable updateInventory()
    {
        return Completable.defer(() ->
                                 {
                                     final SharedPreferences preferences = new BasicPreferences(DatabaseSharedPreferences.create("SkinCare3Preferences"));

                                     final String jsonExtraInfo = Preferences.preferences.getString(Preferences.KEY_RECOMMENDATION_EXTRA_INFO, null);
                                     final String featureCheckInventory = preferences.getString(Preferences.KEY_FEATURE_CHECK_INVENTORY, "false");

                                     // Each of these conditions means there is nothing to update,
                                     // so it completes without touching the stored extra info.
                                     if (TextUtils.isEmpty(featureCheckInventory) ||
                                         !"true".equalsIgnoreCase(featureCheckInventory) ||
                                         TextUtils.isEmpty(jsonExtraInfo))
                                     {
                                         return Completable.complete();
                                     }

                                     final JSONArray extraInfoArray;
                                     try
                                     {
                                         // Init the inventory quantity
                                         extraInfoArray = new JSONArray(jsonExtraInfo);
                                         // Every object's inventory is set to 0 and saved first,
                                         // so products missing from the lookup, or a lookup that
                                         // then fails, still show 0.
                                         for (int i = 0; i < extraInfoArray.length(); i++)
                                         {
                                             final JSONObject jsonObject = extraInfoArray.optJSONObject(i);
                                             if (jsonObject == null)
                                             {
                                                 continue;
                                             }

                                             jsonObject.put("inventory", 0);
                                         }

                                         Preferences.preferences.edit()
                                                                .putString(Preferences.KEY_RECOMMENDATION_EXTRA_INFO, extraInfoArray.toString())
                                                                .apply();
                                     } catch (JSONException e)
                                     {
                                         // Malformed extra info is logged and treated as done, so
                                         // it never fails a sync.
                                         Log.e("SkinCare3RecommendationHandler", "[updateInventory] json parse failed", e);

                                         return Completable.complete();
                                     }

                                     final List<String> productIds =
                                             SkinCareProductDao.INSTANCE.getProductIds(
                                                     YMKDatabase.getReadableDatabase());

                                     final List<com.renvivel.perfectlib.rh.database.ymk.skincare.SkinCareProduct> products =
                                             SkinCareProductDao.INSTANCE.getByIds(
                                                     YMKDatabase.getReadableDatabase(), productIds);

                                     // Maps UPC to product id for stored products that have both
                                     // values. Two products with the same UPC keep the later one.
                                     final Map<String, String> upcIdMap = new HashMap<>();
                                     for (com.renvivel.perfectlib.rh.database.ymk.skincare.SkinCareProduct product : products)
                                     {
                                         if (TextUtils.isEmpty(product.getProductInfo().upc) ||
                                             TextUtils.isEmpty(product.getProductInfo().productId))
                                         {
                                             continue;
                                         }

                                         upcIdMap.put(product.getProductInfo().upc, product.getProductInfo().productId);
                                     }

                                     // With no UPCs there is nothing to look up, and the zeroed
                                     // quantities remain.
                                     if (upcIdMap.isEmpty())
                                     {
                                         return Completable.complete();
                                     }

                                     // Adapts the callback-based getInventory to a Single, so an
                                     // onFailure becomes an error of the returned Completable.
                                     return Single
                                             .<List<SkinCareProduct.Inventory>>create(emitter -> SkinCareProduct.getInventory(
                                                     new ArrayList<>(upcIdMap.keySet()),
                                                     new SkinCareProduct.GetInventoryCallback() {
                                                         @Override
                                                         public void onSuccess(List<SkinCareProduct.Inventory> inventories)
                                                         {
                                                             emitter.onSuccess(inventories);
                                                         }

                                                         @Override
                                                         public void onFailure(Throwable throwable)
                                                         {
                                                             Log.e("SkinCare3RecommendationHandler", "[getInventory] failed", throwable);
                                                             emitter.onError(throwable);
                                                         }
                                                     }))
                                             .flatMapCompletable(inventories -> {
                                                 try
                                                 {
                                                     for (SkinCareProduct.Inventory inventory : inventories)
                                                     {
                                                         // Inventory entries are matched by UPC; entries for
                                                         // unknown UPCs are ignored. Example: UPC "0123"
                                                         // mapped to product "55" with quantity 7 sets
                                                         // inventory 7 on the extra info object whose
                                                         // productId is "55".
                                                         final String productId = upcIdMap.get(inventory.getId());
                                                         if (TextUtils.isEmpty(productId))
                                                         {
                                                             continue;
                                                         }

                                                         // Only the first object with a matching productId is
                                                         // updated, because the loop breaks after the first
                                                         // match.
                                                         for (int i = 0; i < extraInfoArray.length(); i++)
                                                         {
                                                             final JSONObject jsonObject = extraInfoArray.optJSONObject(i);
                                                             if (jsonObject == null)
                                                             {
                                                                 continue;
                                                             }

                                                             if (!productId.equals(jsonObject.optString("productId")))
                                                             {
                                                                 continue;
                                                             }

                                                             // Update inventory quantity in extra info
                                                             jsonObject.put("inventory", inventory.getQuantity());
                                                             break;
                                                         }
                                                     }
                                                     // The updated array replaces the stored extra info;
                                                     // apply writes it asynchronously.
                                                     Preferences.preferences.edit()
                                                                            .putString(Preferences.KEY_RECOMMENDATION_EXTRA_INFO, extraInfoArray.toString())
                                                                            .apply();

                                                     return Completable.complete();
                                                 } catch (JSONException e)
                                                 {
                                                     Log.e("SkinCare3RecommendationHandler", "[updateInventory] json parse failed", e);

                                                     return Completable.complete();
                                                 }
                                             });
                                 });
    }

    // Removes all skin care data: product rows, relations, skin care image rows, every stored
    // preference, and the image files.
    private static void clearLocalData()
    {
        final SQLiteDatabase sqLiteDatabase = YMKDatabase.getWritableDatabase();

        final Collection<String> downloadImagePaths = new HashSet<>();
        // Image paths are gathered inside the same transaction that deletes the rows, so the set
        // matches exactly what was removed.
        DBUtility.runInTransaction(sqLiteDatabase, () -> {
            downloadImagePaths.addAll(DownloadImageDao.INSTANCE.getPathsByType(sqLiteDatabase, DownloadImageDao.Type.SKIN_CARE_3));

            SkinCareProductDao.INSTANCE.deleteAll(sqLiteDatabase);
            SkinCare3ProductRelationDao.INSTANCE.deleteAll(sqLiteDatabase);
            DownloadImageDao.INSTANCE.deleteByType(sqLiteDatabase, DownloadImageDao.Type.SKIN_CARE_3);
        });

        // Also drops the sync markers, so the next sync sees no stored lastModified and downloads
        // everything.
        Preferences.clear();

        // delete files out of database transaction
        for (String path : downloadImagePaths)
        {
            if (!TextUtils.isEmpty(path))
            {
                FileUtils.deleteRecursive(new File(path));
            }
        }
    }

    // Starts a sync, or joins the one already running, and reports to callback. Progress arrives
    // through the task's publisher, and success or failure is delivered on the main thread. The
    // returned Cancelable cancels the shared task; if setup fails, the failure is posted and a
    // no-op Cancelable is returned.
    final Cancelable syncServer(final RecommendationHandler.SyncServerCallback callback)
    {
        Objects.requireNonNull(callback, "callback can't be null");

        Log.d("SkinCare3RecommendationHandler", "[syncServer] start");

        final RecommendationHandler.SyncingTask task;
        try
        {
            Objects.requireNonNull(callback, "progressCallback can't be null");
            // Checked before any task is created, so no sync is set up while clearAll is deleting
            // data.
            if (clearRunning.get())
            {
                throw new IllegalStateException("clearAll() is running");
            }

            // May return a task that is already running; this caller then shares its progress and
            // outcome.
            task = createSyncingTask();
            task.eventPublisher.subscribe(RecommendationHandler.SyncServerCallback.class, callback);
            // When the task is cancelled, the progress subscription for this callback type is
            // removed from the publisher.
            task.cancelable.addDisposables(Disposables.fromAction(() -> task.eventPublisher.unsubscribe(RecommendationHandler.SyncServerCallback.class)));

            PerfectLib.taskDisposables.add(task.disposable);

        } catch (Throwable t)
        {
            // Setup errors are posted instead of thrown, so the caller always receives the failure
            // through its callback.
            PfCommons.post(() -> callback.onFailure(t));
            return DownloadTaskCancelable.NOP;
        }

        // Subscribing to the cached Completable starts the sync on the first subscription; later
        // subscribers receive the same result.
        final Disposable disposable = task.completable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        () -> {
                            Log.d("SkinCare3RecommendationHandler", "[syncServer] succeed");
                            callback.onSuccess();
                        },
                        throwable -> {
                            // SkipCallbackException stands for cancellation here, so it is only
                            // logged and the callback is not called.
                            if (throwable instanceof SkipCallbackException)
                            {
                                Log.d("SkinCare3RecommendationHandler", "[syncServer] canceled.", throwable);
                            } else
                            {
                                Log.e("SkinCare3RecommendationHandler", "[syncServer] failed.", throwable);
                                // Errors are passed through wrapNoNetworkExceptionIfNecessary
                                // before reaching the caller.
                                callback.onFailure(InternalErrorRetriever.wrapNoNetworkExceptionIfNecessary(throwable));
                            }
                        });

        // Cancelling the task also disposes this subscription, so no callback fires after a
        // cancel.
        task.cancelable.addDisposables(disposable);

        return task.cancelable;
    }

    // Returns a Completable that, when subscribed, deletes the local data on an IO thread. It
    // fails with IllegalStateException if another clear is running, or with SurveySyncingException
    // while a sync holds the slot.
    final Completable clearAll()
    {
        Log.d("SkinCare3RecommendationHandler", "[clearAll] start");
        return Completable
                .fromRunnable(() -> {
                    // compareAndSet lets only one clear hold the flag; a second concurrent clear
                    // fails instead of waiting.
                    if (!clearRunning.compareAndSet(false, true))
                    {
                        throw new IllegalStateException("clearAll() is running");
                    }

                    try
                    {
                        // Checked after the flag is set, so a sync starting now sees the flag.
                        if (syncingTask.get() != null)
                        {
                            // Clearing during a sync would delete rows the sync is about to write,
                            // so the clear is refused and the caller must retry later.
                            throw new SurveySyncingException();
                        }

                        clearLocalData();
                    } finally
                    {
                        // The flag is reset even when the clear fails, so later syncs and clears
                        // are not blocked.
                        clearRunning.set(false);
                    }
                })
                .subscribeOn(Schedulers.io())
                .doOnComplete(() -> Log.d("SkinCare3RecommendationHandler", "[clearAll] success"))
                .doOnError(throwable -> Log.e("SkinCare3RecommendationHandler", "[clearAll] failed", throwable));
    }

    // Produces recommended products from the stored rule and script. It builds a recommend() call
    // from the skin analysis, survey answers and extra info, runs it with jsExecutor, parses the
    // result, and maps product ids to database products in the order chosen by recommendOrder.
    // Callbacks run on the main thread and analytics events are sent on success.
    final void getRecommendedResult(RecommendationData recommendationData,
                                    JsExecutor jsExecutor,
                                    final String recommendOrder,
                                    RecommendationHandler.GetRecommendedResultCallback callback)
    {
        Objects.requireNonNull(callback, "callback can't be null");

        Log.d("SkinCare3RecommendationHandler", "[getRecommendedResult] start");

        // Only SkinCareRecommendationData carries the analysis and answers the script needs; other
        // types fail through the callback.
        if (!(recommendationData instanceof SkinCareRecommendationData))
        {
            PfCommons.post(() -> callback.onFailure(
                    new IllegalArgumentException("Recommendation type " + RecommendationType.SKIN_CARE + " needs a SkinCareRecommendationData.")));
            return;
        }

        final SkinCareRecommendationData currentRecommendationData = (SkinCareRecommendationData) recommendationData;

        final SurveyAnswer surveyAnswer = currentRecommendationData.surveyAnswer;
        // With no survey answer, the script receives an empty JSON object as its third argument.
        final String skinCareAnswerJson = surveyAnswer == null ? "{}" : surveyAnswer.toJson();

        // Refused while a clear is running, because the stored rule and products may be half
        // deleted.
        if (clearRunning.get())
        {
            PfCommons.post(() -> callback.onFailure(new IllegalStateException("clearAll() is running")));
            return;
        }

        // Configuration is read once on the calling thread, so a configuration change during the
        // request does not affect it.
        final boolean isMappingMode = PerfectLib.configuration.isMappingMode;
        final Configuration.ImageSource imageSource = PerfectLib.configuration.imageSource;

        final Disposable disposable = Single
                .fromCallable(() -> {
                    final String recommendationSetting = Preferences.preferences.getString(Preferences.KEY_RECOMMENDATION_SETTING, null);
                    final String recommendationJs = Preferences.preferences.getString(Preferences.KEY_RECOMMENDATION_JS, null);

                    // Both the rule and the script come from a completed sync; without them the
                    // request fails with NoSurveySettingException.
                    if (recommendationSetting != null && !TextUtils.isEmpty(recommendationJs))
                    {
                        final String skinAnalysisJson = buildSkinAnalysisJson(currentRecommendationData);
                        final String extraInfoJson = Preferences.preferences.getString(Preferences.KEY_RECOMMENDATION_EXTRA_INFO, null);

                        // The script text is followed by a call to recommend(rule, analysis,
                        // answers), with the extra info appended as a fourth argument when
                        // present. The stored JSON strings are inserted as JavaScript literals
                        // exactly as stored.
                        return recommendationJs + ";\n" +
                               (TextUtils.isEmpty(extraInfoJson) ?
                                String.format("recommend(%s, %s, %s);", recommendationSetting, skinAnalysisJson, skinCareAnswerJson) :
                                String.format("recommend(%s, %s, %s, %s);", recommendationSetting, skinAnalysisJson, skinCareAnswerJson, extraInfoJson));
                    } else
                    {
                        throw new NoSurveySettingException();
                    }
                })
                .subscribeOn(Schedulers.io())
                .flatMap(script ->
                                 Single
                                         .<String>create(emitter -> {
                                             try
                                             {
                                                 // The executor passes the script's output to
                                                 // onSuccess; exceptions thrown while starting
                                                 // execution become errors of the Single.
                                                 jsExecutor.executeJs(script, emitter::onSuccess);
                                             } catch (Throwable t)
                                             {
                                                 emitter.tryOnError(t);
                                             }
                                         }))
                .observeOn(Schedulers.io())
                .map(result -> {
                    final List<EffectType> productOrderList;
                    final List<SkinCareProduct> products = new ArrayList<>();
                    final RecommendationResult recommendationResult;
                    try
                    {
                        // Gson parse errors are rethrown with the raw output attached, so logs
                        // show what the script returned.
                        recommendationResult = GsonHelper.GSON.fromJson(result, RecommendationResult.class);
                    } catch (Throwable t)
                    {
                        throw new IllegalArgumentException("Can't parse recommended products. json=" + result, t);
                    }
                    if (recommendationResult == null)
                    {
                        throw new IllegalArgumentException("Parsed result is null. json=" + result);
                    }
                    // A "fail" status, any error message, or a missing product list counts as
                    // failure, even if some products are present.
                    if ("fail".equals(recommendationResult.status) ||
                        !TextUtils.isEmpty(recommendationResult.errorMessage) ||
                        recommendationResult.results == null ||
                        recommendationResult.results.products == null)
                    {
                        throw new IllegalStateException("Can't get recommended products. json=" + result);
                    }

                    // productOrders is a JSON string inside the result; when it is absent or
                    // empty, the database order is used.
                    if (recommendationResult.results.attrs == null || TextUtils.isEmpty(recommendationResult.results.attrs.productOrders))
                    {
                        productOrderList = Collections.emptyList();
                    } else
                    {
                        try
                        {
                            productOrderList = GsonHelper.GSON.fromJson(recommendationResult.results.attrs.productOrders,
                                                                        new TypeToken<List<EffectType>>() {}.getType());

                        } catch (Throwable t)
                        {
                            throw new IllegalArgumentException(
                                    "Can't parse recommended order products. json=" + recommendationResult.results.attrs.productOrders, t);
                        }
                    }

                    final List<RecommendationResult.Results.Product> resultProducts = recommendationResult.results.products;

                    Log.d("SkinCare3RecommendationHandler", "[convertToProducts] products.size()=" + resultProducts.size());

                    // Database products are loaded in the order the script returned their ids; ids
                    // without a stored product are dropped.
                    final List<SkinCareProduct> resultSkinCareProducts = querySkinCareProducts(
                            isMappingMode,
                            imageSource,
                            Observable
                                    .fromIterable(resultProducts)
                                    .map(product -> Long.toString(product.productId))
                                    .toList()
                                    .blockingGet(),
                            1);

                    final List<String> resultProductIds = recommendationResult.results.getProductIdStrings();

                    // Ordering cases: with product orders and a recommendOrder, the products
                    // follow the first matching effect type; with product orders but no
                    // recommendOrder, they follow the result's id order; without product orders,
                    // the database query order is kept.
                    if (!productOrderList.isEmpty())
                    {
                        if (!TextUtils.isEmpty(recommendOrder))
                        {
                            // only the first effect type contained in the recommend order is used
                            for (EffectType effectType : productOrderList)
                            {
                                // contains is a substring test, so srcType "acne" matches a
                                // recommendOrder of "acne,pore". If no effect type matches, the
                                // result has no products.
                                if (!recommendOrder.contains(effectType.srcType))
                                {
                                    continue;
                                }

                                // Products appear in the effect type's productOrder sequence; ids
                                // with no loaded product are skipped.
                                for (EffectType.ProductOrder productOrder : effectType.productOrder)
                                {
                                    for (SkinCareProduct product : resultSkinCareProducts)
                                    {
                                        if (TextUtils.equals(product.getProductId(), String.valueOf(productOrder.id)))
                                        {
                                            products.add(product);
                                            break;
                                        }
                                    }
                                }
                                // Stops after the first matching effect type, so products from
                                // later types are never added.
                                break;
                            }
                        } else
                        {
                            // Each result id adds at most one product, the first loaded product
                            // with that id.
                            for (String productId : resultProductIds)
                            {
                                for (SkinCareProduct product : resultSkinCareProducts)
                                {
                                    if (TextUtils.equals(product.getProductId(), productId))
                                    {
                                        products.add(product);
                                        break;
                                    }
                                }
                            }
                        }
                    } else
                    {
                        products.addAll(resultSkinCareProducts);
                    }

                    // The script's extra_info JSON is passed on as text, or as null when absent.
                    return new SkinCareRecommendationResult(products, recommendationResult.extra_info != null ? recommendationResult.extra_info.toString() : null);
                })
                .doOnSuccess(result -> {
                    // Analytics run on an IO thread before the main-thread callback; a product id
                    // event is sent only when some product has an id.
                    new MCSDKGetRecommendationEvent(MCSDKGetRecommendationEvent.Type.SKINCARE).send();

                    final List<SkinCareProduct> products = result.getProducts();

                    final List<String> productIds = new ArrayList<>();
                    for (SkinCareProduct product : products)
                    {
                        if (product.getProductId() != null)
                        {
                            productIds.add(product.getProductId());
                        }
                    }

                    if (!productIds.isEmpty())
                    {
                        new MCSDKRecommendProductEvent(productIds, MCSDKRecommendProductEvent.Type.SKINCARE).send();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> {
                            Log.d("SkinCare3RecommendationHandler", "[getRecommendedResult] success");
                            callback.onSuccess(result);
                        },
                        throwable -> {
                            Log.e("SkinCare3RecommendationHandler", "[getRecommendedResult] failed", throwable);
                            callback.onFailure(throwable);
                        });

        // Registered so that disposing the library's pending tasks also stops this request.
        PerfectLib.taskDisposables.add(disposable);
    }

    // Gson target for the downloaded recommendation rule; the constructor's empty strings remain
    // when the JSON lacks a field.
    static final class RecommendationSetting
    {
        /**
         * A JSON array of numeric ids stored as a string, such as "[101,202]".
         */
        final String productIds;

        final String scriptPath;

        RecommendationSetting()
        {
            productIds = "";
            scriptPath = "";
        }

        /**
         * Parses productIds into a set of decimal strings, keeping first-seen order and dropping
         * repeats. Example: "[101,202,101]" gives {"101","202"}. A null parse result yields an
         * empty set.
         */
        final Set<String> getProductIdSet()
        {
            final ImmutableSet.Builder<String> productIdSetBuilder = ImmutableSet.builder();
            final List<Long> productIds = GsonHelper.GSON.fromJson(this.productIds, new TypeToken<List<Long>>() {}.getType());
            if (productIds != null)
            {
                for (Long productId : productIds)
                {
                    productIdSetBuilder.add(Long.toString(productId));
                }
            }
            return productIdSetBuilder.build();
        }
    }

    // Gson target for the script's output. status "fail", a non-empty errorMessage, or missing
    // results mark a failed run for getRecommendedResult.
    static final class RecommendationResult
    {
        final String status;
        final String errorMessage;
        final Results results;
        final JsonElement extra_info;

        RecommendationResult()
        {
            status = "";
            errorMessage = "";
            results = null;
            extra_info = null;
        }

        /**
         * Products chosen by the script, plus optional ordering attributes.
         */
        static final class Results
        {
            final List<Product> products = null;
            final Attrs attrs = null;

            /**
             * Turns product ids into strings in result order so they can be compared with database
             * product ids; returns an empty list when products is missing.
             */
            final List<String> getProductIdStrings()
            {
                if (products == null)
                {
                    return Collections.emptyList();
                }

                List<String> productIdStrings = new ArrayList<>();
                for (Product product : products)
                {
                    productIdStrings.add(String.valueOf(product.productId));
                }
                return productIdStrings;
            }

            /**
             * One recommended product; -1 and null stay when the JSON omits a field.
             */
            static final class Product
            {
                final long productId;
                final long weight;
                final List<String> srcTypes;

                Product()
                {
                    productId = -1;
                    weight = -1;
                    srcTypes = null;
                }
            }

            /**
             * productOrders is itself JSON text describing a list of EffectType, parsed separately
             * by getRecommendedResult.
             */
            static final class Attrs
            {
                final String productOrders;

                Attrs()
                {
                    productOrders = "";
                }
            }
        }
    }

    // One ordering group: a source type name and the product ids to show for it, in sequence.
    static final class EffectType
    {
        final String srcType;
        final List<ProductOrder> productOrder;

        EffectType()
        {
            srcType = "";
            productOrder = Collections.emptyList();
        }

        /**
         * A product id within an ordering group; getRecommendedResult uses only id, taking
         * products in list order.
         */
        static final class ProductOrder
        {
            final long id;
            final long order;

            ProductOrder()
            {
                id = -1;
                order = -1;
            }
        }
    }

    // Preference store shared by sync and lookup: the sync writes the survey content, rule,
    // script, extra info and markers, and getSurveyForm, getRecommendedResult and updateInventory
    // read them.
    static final class Preferences
    {
        /**
         * Created when Preferences is first used, backed by a database-based store named
         * "SkinCare3RecommendationPreferences".
         */
        static final SharedPreferences preferences =
                new BasicPreferences(DatabaseSharedPreferences.create("SkinCare3RecommendationPreferences"));

        private static final String KEY_RECOMMENDATION_SETTING = "RECOMMENDATION_SETTING";
        private static final String KEY_RECOMMENDATION_JS = "RECOMMENDATION_JS";
        private static final String KEY_SURVEY_CONTENT = "SURVEY_CONTENT";
        private static final String KEY_LAST_SURVEY_ID = "LAST_SURVEY_ID";
        private static final String KEY_LAST_SETTING_ID = "LAST_SETTING_ID";
        private static final String KEY_LAST_MODIFIED = "LAST_MODIFIED";
        private static final String KEY_FEATURE_CHECK_INVENTORY = "FEATURE_CHECK_INVENTORY";
        private static final String KEY_RECOMMENDATION_EXTRA_INFO = "RECOMMENDATION_EXTRA_INFO";

        private Preferences()
        {
        }

        /**
         * Removes every key in this store, including the sync markers, with an asynchronous apply.
         */
        private static void clear()
        {
            preferences.edit().clear().apply();
        }
    }
}
