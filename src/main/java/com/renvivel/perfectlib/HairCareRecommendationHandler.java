/*
 * Synchronises hair care recommendation data from the server and answers recommendation queries
 * from that data. A sync first fetches the recommendation setting. It then updates the product
 * table and its image rows, downloads and unzips the survey bundle, and optionally fetches
 * thumbnails that are still missing, reporting progress from 0 to 1 to every subscribed callback.
 * At most one sync runs at a time, held in syncingTask, and clearAll refuses to start while one is
 * set; the survey view and recommendation queries fail while clearAll runs. Recommendations come
 * from running the downloaded rule script in a web view and matching the returned product ids
 * against the local table.
 */
package com.renvivel.perfectlib;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.renvivel.common.PfCommons;
import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.gson.GsonHelper;
import com.renvivel.common.java7.Objects;
import com.renvivel.common.network.DownloadReport;
import com.renvivel.common.network.DownloadTaskHelper;
import com.renvivel.common.network.NetworkTaskManager;
import com.renvivel.common.utility.BasicPreferences;
import com.renvivel.common.utility.DatabaseSharedPreferences;
import com.renvivel.common.utility.EventPublisher;
import com.renvivel.common.utility.FileUtils;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.exceptions.NoSurveyResultException;
import com.renvivel.perfectlib.exceptions.NoSurveySettingException;
import com.renvivel.perfectlib.exceptions.SurveySyncingException;
import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.perfectlib.internal.InternalErrorRetriever;
import com.renvivel.perfectlib.internal.ModuleConfig;
import com.renvivel.perfectlib.internal.SkipCallbackException;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.ph.database.Transactions;
import com.renvivel.perfectlib.ph.database.ymk.downloadimage.DownloadImage;
import com.renvivel.perfectlib.ph.database.ymk.downloadimage.DownloadImageContract;
import com.renvivel.perfectlib.ph.database.ymk.haircare.HairCareProductRecord;
import com.renvivel.perfectlib.ph.database.ymk.haircare.dao.HairCareProductDao;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.DownloadImagesTask;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.haircare.ProductIdListResponse;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.haircare.ProductsResponse;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.haircare.RecommendationResponse;
import com.renvivel.perfectlib.ph.utility.networkcache.HairCareRequests;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.DownloadFolderHelper;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.NetworkTaskManagerHolder;
import com.renvivel.thirdparty.com.google.common.collect.ArrayListMultimap;
import com.renvivel.thirdparty.com.google.common.collect.FluentIterable;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.com.google.common.collect.Lists;
import com.renvivel.thirdparty.com.google.common.collect.Maps;
import com.renvivel.thirdparty.com.google.common.collect.Multimap;
import com.renvivel.thirdparty.com.google.common.collect.Multimaps;
import com.renvivel.thirdparty.com.google.common.collect.Sets;
import com.renvivel.thirdparty.com.google.common.util.concurrent.Uninterruptibles;
import com.renvivel.thirdparty.io.reactivex.Completable;
import com.renvivel.thirdparty.io.reactivex.Observable;
import com.renvivel.thirdparty.io.reactivex.ObservableSource;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposable;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposables;
import com.renvivel.thirdparty.io.reactivex.functions.Function;
import com.renvivel.thirdparty.io.reactivex.internal.observers.ConsumerSingleObserver;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

final class HairCareRecommendationHandler
{
    /**
     * Root where the survey zip is unpacked: getSurveyView loads index.html from here,
     * downloadSurvey wipes and refills it for each newer setting, and clearAll deletes it.
     */
    static final File recommendationDir = new File(DownloadFolderHelper.getHairCareDataPath(), "recommendation");

    /**
     * The sync in progress, or null. It is set by the compare-and-set in getOrCreateSyncingTask
     * and reset to null by the completable's doFinally. While it is non-null, getSurveyView and
     * clearAll refuse to run.
     */
    final AtomicReference<RecommendationHandler.SyncingTask> syncingTask = new AtomicReference<>();
    /**
     * True while clearAll runs; startSyncingTask, getSurveyView and getRecommendedProducts check
     * it and fail rather than read data that is being deleted.
     */
    final AtomicBoolean clearingAll = new AtomicBoolean();

    public static HairCareRecommendationHandler getInstance()
    {
        // The holder class is initialised on first access, so the JVM's class initialisation
        // creates exactly one instance without explicit locking.
        return Singleton.instance;
    }

    @SuppressWarnings("WeakerAccess")
    static boolean isSupported()
    {
        return ModuleConfig.SUPPORT_HAIR_CARE;
    }

    private HairCareRecommendationHandler()
    {
    }

    /**
     * Joins the running sync or starts one, and reports the outcome on the main thread. Failures
     * before a task exists, such as clearAll running, are posted to onFailure and a no-op
     * cancelable is returned. A SkipCallbackException is only logged, so a canceled sync calls
     * neither onSuccess nor onFailure; any other error passes through InternalErrorRetriever
     * before reaching onFailure.
     */
    public Cancelable syncServer(final RecommendationHandler.SyncServerCallback callback)
    {
        Objects.requireNonNull(callback, "callback can't be null");
        Log.d("HairCareRecommendationHandler", "[syncServer] start");

        final RecommendationHandler.SyncingTask syncingTask;
        try
        {
            syncingTask = startSyncingTask(callback);
        }
        catch (Throwable e)
        {
            // Posting keeps this early failure asynchronous, like the normal outcome, which
            // arrives through the main-thread scheduler.
            PfCommons.post(() -> callback.onFailure(e));
            return DownloadTaskCancelable.NOP;
        }

        // Subscribing is what starts the work. Because the completable is cached, a second caller
        // that subscribes to the same task gets the same outcome rather than a second download.
        final Disposable disposable = syncingTask.completable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        () ->
                        {
                            Log.d("HairCareRecommendationHandler", "[syncServer] succeed");
                            callback.onSuccess();
                        },
                        throwable ->
                        {
                            if (throwable instanceof SkipCallbackException)
                            {
                                Log.d("HairCareRecommendationHandler", "[syncServer] canceled.", throwable);
                            }
                            else
                            {
                                Log.e("HairCareRecommendationHandler", "[syncServer] failed.", throwable);
                                callback.onFailure(InternalErrorRetriever.wrapNoNetworkExceptionIfNecessary(throwable));
                            }
                        });
        // Adding the subscription to the cancelable lets cancel() dispose it together with the
        // progress unsubscription registered in startSyncingTask.
        syncingTask.cancelable.addDisposables(disposable);
        return syncingTask.cancelable;
    }

    /**
     * Registers progressCallback for progress of the shared task and returns the task without
     * subscribing to it; the caller must subscribe to completable for any work to happen. Throws
     * IllegalStateException while clearAll runs.
     */
    RecommendationHandler.SyncingTask startSyncingTask(final RecommendationHandler.SyncServerCallback progressCallback)
    {
        Objects.requireNonNull(progressCallback, "progressCallback can't be null");

        if (clearingAll.get())
            throw new IllegalStateException("clearAll() is running");

        final RecommendationHandler.SyncingTask syncingTask = getOrCreateSyncingTask();
        // Progress reaches callers only through this publisher, so a caller that joins mid-sync
        // sees progress from that point on.
        syncingTask.eventPublisher.subscribe(RecommendationHandler.SyncServerCallback.class, progressCallback);
        // Canceling drops the subscription, so a canceled caller stops receiving progress while
        // the sync itself may continue for others.
        syncingTask.cancelable.addDisposables(
                Disposables.fromAction(
                        () -> syncingTask.eventPublisher.unsubscribe(RecommendationHandler.SyncServerCallback.class)));
        PerfectLib.taskDisposables.add(syncingTask.disposable);

        return syncingTask;
    }

    /**
     * Returns the current task or installs a new one with a lock-free loop: read syncingTask,
     * return it if set, otherwise try a compare-and-set from null. If another thread wins the
     * race, the loop reads again and returns the winner's task. The cancelable, publisher and
     * completable built at the top are dropped when an existing task is returned; because of
     * defer, nothing has run for them yet.
     */
    private RecommendationHandler.SyncingTask getOrCreateSyncingTask()
    {
        // The pair lets the deferred lambdas below reach the same cancelable and publisher that go
        // into the new task.
        final Pair<DownloadTaskCancelable, EventPublisher> cancelableEventPublisherPair = Pair.create(new DownloadTaskCancelable("HairCareRecommendationHandler#syncServer"), new EventPublisher());
        // defer postpones building the request chain until the first subscription, so a
        // completable that is never subscribed makes no network call.
        final Completable syncServerCompletable =
                Completable.fromAction(() ->
                {
                    // The task slot is already set here, so a clearAll starting later sees this sync.
                    if (clearingAll.get())
                        throw new IllegalStateException("clearAll() is running");
                })
                        .andThen(Completable.defer(() -> syncServerInternal(cancelableEventPublisherPair.first, new RecommendationHandler.SyncServerCallback()
                {
                    @Override
                    public void onSuccess()
                    {
                    }

                    @Override
                    public void onFailure(Throwable throwable)
                    {
                    }

                    // Forwards the progress to every callback subscribed to this task
                    @Override
                    public void progress(double progress)
                    {
                        cancelableEventPublisherPair.second.publish(
                                RecommendationHandler.SyncServerCallback.class,
                                subscriber -> subscriber.progress(progress));
                    }
                })))
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(() -> syncingTask.set(null))
                        .cache();

        while (true)
        {
            final RecommendationHandler.SyncingTask currentTask = syncingTask.get();
            if (currentTask != null)
                return currentTask;

            final RecommendationHandler.SyncingTask newTask = new RecommendationHandler.SyncingTask(cancelableEventPublisherPair.first, cancelableEventPublisherPair.second, syncServerCompletable);
            if (syncingTask.compareAndSet(null, newTask))
                return newTask;
        }
    }

    private static Completable syncServerInternal(
            final DownloadTaskCancelable cancelable,
            final RecommendationHandler.SyncServerCallback callback)
    {
        // Thumbnails are downloaded to local files only when the configured image source is FILE.
        final boolean copyThumbnails = PerfectLib.configuration.imageSource == Configuration.ImageSource.FILE;
        Log.d("HairCareRecommendationHandler", "[syncServerInternal] PerfectLib.configuration.imageSource=" + PerfectLib.configuration.imageSource);
        // Share of the progress bar for the survey download: 0.15 when a thumbnail pass follows,
        // 0.25 otherwise. Products take 0.05 to 0.75, so the survey ends at 0.9 in the first case,
        // leaving 0.1 for thumbnails, and at 1.0 in the second.
        final double recProducts = copyThumbnails ? 0.15 : 0.25;
        return new HairCareRequests.GetRecommendation().build()
                .map(response ->
                {
                    // Checked after the network response, so a cancel during the request stops the
                    // chain before any data is written.
                    cancelable.throwIfCanceled();
                    return response.getResult();
                })
                .doOnSuccess(setting -> PfCommons.post(() -> callback.progress(0.0)))
                .flatMapCompletable(setting -> Single.<Object>concatArray(
                        downloadProducts(setting, cancelable, callback, copyThumbnails, 0.05, 0.7),
                        downloadSurvey(setting, cancelable, callback, 0.05, 0.7, recProducts))
                        .ignoreElements())
                .andThen(downloadThumbnailsForOlderRecords(cancelable, callback, copyThumbnails, 0.05, 0.7, recProducts))
                .doOnComplete(() -> PfCommons.post(() -> callback.progress(1.0)));
    }

    /**
     * Compares the server's product list with the local table and writes the changes. A product is
     * wanted if it is both in the server list and in the setting's product ids. A wanted product
     * is fetched if it is missing locally or the server's lastModified is newer. Every local id
     * that is not wanted is deleted. Returns the fetched records after the database write.
     */
    private static Single<List<HairCareProductRecord>> downloadProducts(
            final RecommendationResponse.Setting setting,
            final DownloadTaskCancelable cancelable,
            final RecommendationHandler.SyncServerCallback progressCallback,
            final boolean downloadThumbnail,
            final double progressStart,
            final double progressRange)
    {
        // processProducts adds builders to this map from concurrent download threads, hence the
        // synchronized wrapper; the map is read only inside the database write below.
        final Multimap<String, DownloadImage.Builder> downloadImageBuilders =
                Multimaps.synchronizedMultimap(ArrayListMultimap.<String, DownloadImage.Builder>create());
        return new HairCareRequests.GetProductIdList().build()
                .map(response ->
                {
                    cancelable.throwIfCanceled();
                    final List<ProductIdListResponse.ProductId> hairCareProductIds = response.getProductIds();
                    Log.d("HairCareRecommendationHandler", "[downloadProducts] GetHairCareProductIDList succeed, hairCareProductIDs.size()=" + hairCareProductIds.size());
                    final Set<String> productIdsInRecommendRule = new HashSet<>(setting.getProductIds());
                    Log.d("HairCareRecommendationHandler", "[downloadProducts] productIdsInRecommendRule.size()=" + productIdsInRecommendRule.size());
                    // uniqueIndex throws on a duplicate guid in the server list, which fails the
                    // whole sync. filterEntries then keeps the ids listed in the rule. For
                    // example, server ids {A, B, C} and rule ids {B, C, D} give {B, C}; D is not
                    // on the server and is ignored.
                    final Map<String, ProductIdListResponse.ProductId> intersectedProducts = Maps.filterEntries(
                            Maps.uniqueIndex(hairCareProductIds, productId -> Objects.requireNonNull(productId).guid),
                            entry -> productIdsInRecommendRule.contains(Objects.requireNonNull(entry).getKey()));
                    final List<String> intersectedProductIds = Lists.newArrayList(intersectedProducts.keySet());
                    Log.d("HairCareRecommendationHandler", "[downloadProducts] intersectedProductIds.size()=" + intersectedProductIds.size());
                    final Map<String, HairCareProductRecord> productsInDatabase = Maps.uniqueIndex(
                            HairCareProductDao.queryByIds(YMKDatabase.getReadableDatabase(), intersectedProductIds),
                            record -> Objects.requireNonNull(record).getGuid());
                    Log.d("HairCareRecommendationHandler", "[downloadProducts] productsInDatabase.size()=" + productsInDatabase.size());
                    // A product missing locally is always fetched. A product present locally is
                    // fetched only if the server timestamp is strictly newer, so equal timestamps
                    // skip it.
                    final List<String> updatedProductIds = Lists.newArrayList(Maps.filterEntries(intersectedProducts, entry ->
                    {
                        final HairCareProductRecord record = productsInDatabase.get(Objects.requireNonNull(entry).getKey());
                        if (record == null)
                            return true;
                        return entry.getValue().lastModified > record.getLastModified();
                    }).keySet());
                    Log.d("HairCareRecommendationHandler", "[downloadProducts] updatedProductIds.size()=" + updatedProductIds.size());
                    // Compares against every local id, not only the ids in the rule, so a product
                    // dropped from either the server list or the rule is removed.
                    final List<String> removedProductIds = Lists.newArrayList(Sets.filter(
                            HairCareProductDao.queryAllIds(YMKDatabase.getReadableDatabase()),
                            productId -> !intersectedProducts.containsKey(productId)));
                    Log.d("HairCareRecommendationHandler", "[downloadProducts] removedProductIds.size()=" + removedProductIds.size());
                    return Pair.create(updatedProductIds, removedProductIds);
                })
                .doOnSuccess(pair -> PfCommons.post(() -> progressCallback.progress(progressStart)))
                .flatMap(pair ->
                {
                    cancelable.throwIfCanceled();
                    final List<String> updatedProductIds = pair.first;
                    final List<String> removedProductIds = pair.second;
                    final int size = updatedProductIds.size();
                    Log.d("HairCareRecommendationHandler", "[downloadProducts] " + size + " products need to be updated, downloadThumbnail=" + downloadThumbnail);
                    final Map<String, File> downloadedFiles = new ConcurrentHashMap<>();
                    final AtomicInteger processedCount = new AtomicInteger();
                    // Ids are requested in batches of 30, so 65 ids make three requests of 30, 30
                    // and 5. flatMap lets batches run concurrently and finish in any order.
                    return Observable.fromIterable(Lists.partition(updatedProductIds, 30))
                            .flatMap(productIds -> new HairCareRequests.GetProducts(productIds).build().toObservable())
                            .map(response -> response.getProducts())
                            .flatMapSingle(products -> processProducts(products, downloadThumbnail, cancelable, downloadImageBuilders, downloadedFiles)
                                    .doOnNext(record ->
                                    {
                                        // Progress rises with each processed record across
                                        // progressRange. With size 10, progressStart 0.05 and
                                        // range 0.7, the fifth record gives 5 / 10 * 0.7 + 0.05 =
                                        // 0.4. When size is 0, no record arrives and the division
                                        // never runs.
                                        final double progress = (double) processedCount.incrementAndGet() / size * progressRange + progressStart;
                                        PfCommons.post(() -> progressCallback.progress(progress));
                                    })
                                    .toList())
                            .collectInto(Collections.synchronizedList(new ArrayList<HairCareProductRecord>()),
                                    (records, processed) -> records.addAll(processed))
                            .doOnSuccess(records ->
                            {
                                // The last cancel check before the database is written; once past
                                // it, this step's writes and file deletions all run.
                                cancelable.throwIfCanceled();
                                final List<DownloadImage> removedImages = new ArrayList<>();
                                final SQLiteDatabase database = YMKDatabase.getWritableDatabase();
                                // All database changes of this step go through one
                                // Transactions.run call, and image files are deleted only after
                                // that call returns.
                                Transactions.run(YMKDatabase.getWritableDatabase(), () ->
                                {
                                    for (HairCareProductRecord record : records)
                                        HairCareProductDao.insertOrUpdate(database, record);
                                    for (String productId : removedProductIds)
                                    {
                                        HairCareProductDao.delete(database, productId);
                                        final List<DownloadImage> images = DownloadImageContract.Dao.queryByProduct(database, productId);
                                        // The product's image rows are read before they are
                                        // deleted, so their URLs can be checked afterwards for
                                        // other users.
                                        DownloadImageContract.Dao.deleteByProduct(database, productId);
                                        // Only images no other product refers to are removed
                                        for (DownloadImage image : images)
                                        {
                                            // This query runs after this product's image rows are
                                            // gone, so an empty result means no other product
                                            // still uses the URL and the local file can be
                                            // removed.
                                            if (DownloadImageContract.Dao.queryByUrl(database, image.getUrl()).isEmpty())
                                                removedImages.add(image);
                                        }
                                    }
                                    // Iterating a synchronized multimap needs its lock. Every
                                    // builder is inserted, including those whose thumbnail was
                                    // never downloaded.
                                    synchronized (downloadImageBuilders)
                                    {
                                        for (DownloadImage.Builder builder : downloadImageBuilders.values())
                                            DownloadImageContract.Dao.insert(database, builder.build());
                                    }
                                });
                                // Files are deleted only after the database write, so a failure
                                // inside Transactions.run leaves them on disk.
                                for (DownloadImage image : removedImages)
                                {
                                    Log.d("HairCareRecommendationHandler", "[downloadProducts] delete download image=" + image.getName());
                                    if (!TextUtils.isEmpty(image.getLocalPath()))
                                        FileUtils.deleteRecursive(new File(image.getLocalPath()));
                                }
                                Log.d("HairCareRecommendationHandler", "[downloadProducts] " + records.size() + " products and " + downloadImageBuilders.size() + " images has been inserted or updated to database");
                                Log.d("HairCareRecommendationHandler", "[downloadProducts] " + removedImages.size() + " download images has been remove from database and file system");
                            });
                });
    }

    /**
     * Downloads and unzips the survey bundle into recommendationDir when the setting is newer than
     * the saved one. An equal or older lastModified returns the directory as it is, without a
     * network call. The new setting is saved only after a successful download, so a failed
     * download is tried again on the next sync. Progress starts at progressStart +
     * productsProgressRange and spans progressRange.
     */
    private static Single<File> downloadSurvey(
            final RecommendationResponse.Setting setting,
            final DownloadTaskCancelable cancelable,
            final RecommendationHandler.SyncServerCallback progressCallback,
            final double progressStart,
            final double productsProgressRange,
            final double progressRange)
    {
        // defer makes the check and the directory wipe happen when concatArray subscribes, after
        // the product step has finished, not when the chain is built.
        return Single.defer(() ->
        {
            cancelable.throwIfCanceled();
            Log.d("HairCareRecommendationHandler", "[downloadSurvey] GetHairCareRecommendation succeed, hairCareSurveyUrl=" + setting.hairCareSurveyUrl);
            final URI uri = URI.create(setting.hairCareSurveyUrl);
            final File surveyDir = recommendationDir;
            final RecommendationResponse.Setting savedSetting = Preferences.loadRecommendationData();
            if (savedSetting != null && setting.lastModified <= savedSetting.lastModified)
                return Single.just(surveyDir);

            // The zip is named after the last path segment of the URL. It is stored beside
            // recommendationDir, not inside it, because that directory is wiped and used as the
            // unzip target.
            final File zipFile = new File(DownloadFolderHelper.getHairCareDataPath(),
                    new File(URI.create(setting.hairCareSurveyUrl).getPath()).getName());
            // The old survey is deleted before the download, so files from two survey versions
            // never mix in the directory.
            FileUtils.deleteRecursive(surveyDir);
            surveyDir.mkdirs();
            return new DownloadTaskHelper.FileDownloader()
                    .setDestination(zipFile)
                    .setPriority(NetworkTaskManager.TaskPriority.NORMAL)
                    .setURI(uri)
                    .setWithUnZip(surveyDir)
                    .startDownload(NetworkTaskManagerHolder.get())
                    .toSingle((DownloadReport.ProgressReport report) ->
                    {
                        // With progressStart 0.05, products 0.7 and a survey range of 0.25, half
                        // the download gives 0.5 * 0.25 + 0.75 = 0.875. A complete download
                        // reaches 1.0, which is not posted here.
                        final double progress = report.getProgress() * progressRange + productsProgressRange + progressStart;
                        if (progress != 1.0)
                            PfCommons.post(() -> progressCallback.progress(progress));
                    })
                    .map(result -> result.getFile())
                    .doOnSuccess(file -> Preferences.saveRecommendationData(setting))
                    .doOnError(throwable ->
                    {
                        Log.d("HairCareRecommendationHandler", "[downloadSurvey] Download hairCareSurvey failed", throwable);
                        // On failure the partly filled directory is deleted, so getSurveyView
                        // reports no survey setting instead of loading an incomplete survey.
                        FileUtils.deleteRecursive(surveyDir);
                    });
        });
    }

    /**
     * When the image source is FILE, downloads every hair care image whose row is not yet marked
     * downloaded, such as rows inserted by a sync without thumbnails, and stores each file's path
     * and size in its row. Uses whatever progress remains after the product and survey steps. For
     * any other image source it completes at once.
     */
    private static Completable downloadThumbnailsForOlderRecords(
            final DownloadTaskCancelable cancelable,
            final RecommendationHandler.SyncServerCallback progressCallback,
            final boolean copyThumbnails,
            final double progressStart,
            final double productsProgressRange,
            final double surveyProgressRange)
    {
        return Completable.defer(() ->
        {
            if (!copyThumbnails)
                return Completable.complete();

            Log.d("HairCareRecommendationHandler", "[downloadThumbnailsForOlderRecords] Start download the images that haven't downloaded");
            final List<String> urls = DownloadImageContract.Dao.queryNotDownloadedUrls(YMKDatabase.getReadableDatabase(), DownloadImageContract.Type.HAIR_CARE);
            Log.d("HairCareRecommendationHandler", "[downloadThumbnailsForOlderRecords] " + urls.size() + " images need to be downloaded");
            final int size = urls.size();
            // With 0.05 + 0.7 + 0.15 this starts at 0.9 and leaves 0.1, so with 20 URLs each
            // finished download adds 0.005.
            final double progress = progressStart + productsProgressRange + surveyProgressRange;
            final double progressRange = 1.0 - progress;
            final AtomicInteger downloadedCount = new AtomicInteger();
            // An error on any URL is logged and then ends the whole step with that error; rows
            // already updated by finished downloads stay marked.
            return Observable.fromIterable(urls)
                    .flatMap(url -> downloadImage(url, cancelable)
                            .doOnNext(file ->
                            {
                                Log.d("HairCareRecommendationHandler", "[processProducts] Download success url=" + url);
                                final SQLiteDatabase database = YMKDatabase.getWritableDatabase();
                                // Each row is marked downloaded as soon as its file arrives, so a
                                // later failure does not undo earlier downloads. With no URLs,
                                // nothing is emitted and the division below never runs.
                                DownloadImageContract.Dao.updateDownloaded(database, url, file.getAbsolutePath(), file.length());
                                final double currentProgress = (double) downloadedCount.incrementAndGet() / size * progressRange + progress;
                                if (currentProgress != 1.0)
                                    PfCommons.post(() -> progressCallback.progress(currentProgress));
                            })
                            .doOnError(throwable -> Log.e("HairCareRecommendationHandler", "[processProducts] Download failed url=" + url, throwable)))
                    .toList()
                    .doOnSuccess(files -> Log.d("HairCareRecommendationHandler", "[downloadThumbnailsForOlderRecords] Download images success"))
                    .ignoreElement();
        });
    }

    /**
     * Wraps a one-item DownloadImagesTask in a blocking wait on ApplyEffectUtility.scheduler and
     * emits the single downloaded file. Uninterruptibles keeps waiting through thread interrupts.
     * A failure of the task reaches the observable as the ExecutionException thrown by the future.
     */
    static Observable<File> downloadImage(
            final String url,
            final DownloadTaskCancelable cancelable)
    {
        return Observable.fromCallable(() -> Uninterruptibles.getUninterruptibly(
                DownloadImagesTask.download(
                        Collections.singletonList(new DownloadImagesTask.Item(url)),
                        NetworkTaskManager.TaskPriority.LOW,
                        cancelable)
                        .map(files -> files.get(0))
                        .toFuture()))
                .subscribeOn(ApplyEffectUtility.scheduler);
    }

    /**
     * Converts the downloaded product information to database records and collects their images.
     *
     * @param productInfo       products to process
     * @param downloadThumbnail download thumbnail or not
     * @param cancelable        task cancelable
     * @param downloadImages    images to insert into the database, keyed by product id
     * @param downloadedFiles   thumbnails already downloaded, keyed by url
     * @return the processed product records
     */
    static Observable<HairCareProductRecord> processProducts(
            final List<ProductsResponse.ProductInfo> productInfo,
            final boolean downloadThumbnail,
            final DownloadTaskCancelable cancelable,
            final Multimap<String, DownloadImage.Builder> downloadImages,
            final Map<String, File> downloadedFiles)
    {
        // Products within a batch are handled concurrently by flatMap, so records may be emitted
        // in a different order from productInfo.
        Log.d("HairCareRecommendationHandler", "[processProducts] " + productInfo.size() + " products will be processed");
        return Observable.fromIterable(productInfo)
                .flatMap(new Function<ProductsResponse.ProductInfo, ObservableSource<HairCareProductRecord>>()
                {
                    @Override
                    public ObservableSource<HairCareProductRecord> apply(ProductsResponse.ProductInfo product) throws Exception
                    {
                        // Every product yields a record, with or without a thumbnail; a product
                        // with an empty thumbnail URL adds no image row.
                        final HairCareProductRecord record = new HairCareProductRecord(product);
                        final String thumbnailUrl = product.thumbnail;
                        if (TextUtils.isEmpty(thumbnailUrl))
                            return Observable.just(record);

                        final DownloadImage.Builder image = new DownloadImage.Builder(product.guid, thumbnailUrl, DownloadImageContract.Type.HAIR_CARE);
                        // The builder is registered before any download, so an image row is
                        // written even when thumbnails are not downloaded; setFile later fills the
                        // same builder in place.
                        downloadImages.put(product.guid, image);
                        if (!downloadThumbnail)
                            return Observable.just(record);

                        // Products sharing a thumbnail download it only once
                        final File downloaded = downloadedFiles.get(thumbnailUrl);
                        final Observable<File> thumbnail = downloaded != null
                                ? Observable.just(downloaded)
                                : downloadImage(thumbnailUrl, cancelable).doOnNext(file -> downloadedFiles.put(thumbnailUrl, file));
                        // The record is emitted only after its thumbnail arrives, so a failed
                        // download fails the batch and with it the whole sync.
                        return thumbnail.map(file ->
                        {
                            image.setFile(file);
                            return record;
                        });
                    }
                })
                .doOnComplete(() -> Log.d("HairCareRecommendationHandler", "[processProducts] " + productInfo.size() + " products has been processed"));
    }

    /**
     * Must be called on the main thread, which assertMainThread checks. Reports failure through
     * the callback while a sync or clearAll is running, or when no unzipped survey exists;
     * otherwise it loads the local index.html into a new SurveyView. Every outcome is posted, so
     * the callback never runs inside this call.
     */
    public void getSurveyView(final RecommendationHandler.GetSurveyViewCallback callback)
    {
        Threads.assertMainThread();
        Objects.requireNonNull(callback, "callback can't be null");

        Log.d("HairCareRecommendationHandler", "[getSurveyView] start");

        // A sync may be wiping and unzipping recommendationDir, so the survey is refused until the
        // sync finishes.
        if (syncingTask.get() != null)
        {
            final Throwable exception = new SurveySyncingException();
            PfCommons.post(() -> callback.onFailure(exception));
            return;
        }
        if (clearingAll.get())
        {
            final Throwable exception = new IllegalStateException("clearAll() is running");
            PfCommons.post(() -> callback.onFailure(exception));
            return;
        }

        final File indexHtml = new File(recommendationDir, "index.html");
        // A missing index.html covers both a survey that was never synced and a failed download,
        // since a failed download deletes the directory.
        if (!indexHtml.exists())
        {
            final Throwable exception = new NoSurveySettingException();
            PfCommons.post(() -> callback.onFailure(exception));
            return;
        }

        final SurveyView surveyView = new SurveyView(PfCommons.getApplicationContext());
        surveyView.getWebView().loadUrl(Uri.fromFile(indexHtml).toString());
        PfCommons.post(() -> callback.onSuccess(surveyView));
    }

    /**
     * Runs the saved rule script with the hair quality and the survey answers, then maps the
     * returned ids to local products. Argument and state errors are posted before any work starts.
     * The script is built on an io thread and evaluated in the shared web view on the main thread.
     */
    public <T> void getRecommendedProducts(
            final RecommendationData recommendationData,
            final RecommendationHandler.GetRecommendedProductsCallback<T> callback)
    {
        Objects.requireNonNull(recommendationData, "recommendationData can't be null");
        Objects.requireNonNull(callback, "callback can't be null");
        Log.d("HairCareRecommendationHandler", "[getRecommendedProducts] start");

        if (!(recommendationData instanceof HairCareRecommendationData))
        {
            // Only hair care recommendation data carries the analysis and survey that this method
            // reads.
            final Throwable exception = new IllegalArgumentException("Recommendation type " + RecommendationType.HAIR_CARE + " needs a HairCareRecommendationData.");
            PfCommons.post(() -> callback.onFailure(exception));
            return;
        }

        final HairCareRecommendationData data = (HairCareRecommendationData) recommendationData;
        final HairAnalysisData analysisData = data.analysisData;
        final String surveyResult = data.survey.getResult();
        // A null result means the survey has no answers yet.
        if (surveyResult == null)
        {
            final Throwable e = new NoSurveyResultException();
            PfCommons.post(() -> callback.onFailure(e));
            return;
        }

        if (clearingAll.get())
        {
            final Throwable e = new IllegalStateException("clearAll() is running");
            PfCommons.post(() -> callback.onFailure(e));
            return;
        }

        Single.fromCallable(() ->
        {
            final RecommendationResponse.Setting setting = Preferences.loadRecommendationData();
            if (setting == null)
                throw new NoSurveySettingException();
            // Parsing and re-serialising the survey result makes malformed JSON throw here, where
            // it reaches onFailure instead of breaking the script, and gives the script a JSON
            // literal.
            final String hairQuality = GsonHelper.GSON.toJson(analysisData.getHairQuality());
            final String surveyResultJson = GsonHelper.GSON.toJson(GsonHelper.GSON.fromJson(surveyResult, Object.class));
            // The script is the rule library followed by one call. evaluateJavascript reports the
            // value of the last statement, which is this call's result, as JSON text.
            final String call = String.format("getRecommendationResult(%s, %s, %s);", setting.surveyRecommendRule, hairQuality, surveyResultJson);
            return setting.recoRuleJS + ";\n" + call;
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        script -> RecommendationHandler.getWebView().evaluateJavascript(script, json -> parseRecommendationResult(json, callback)),
                        throwable ->
                        {
                            Log.e("HairCareRecommendationHandler", "[getRecommendedProducts] failed", throwable);
                            callback.onFailure(throwable);
                        });
    }

    /**
     * Parses the script result, looks up each returned pid in the local table and builds products
     * in the order the script returned them, skipping ids that are not in the database. The lookup
     * runs on an io thread, and the callback runs on the main thread.
     */
    private static <T> void parseRecommendationResult(
            final String json,
            final RecommendationHandler.GetRecommendedProductsCallback<T> callback)
    {
        Single.fromCallable(() ->
        {
            final RecommendationResult recommendationResult = GsonHelper.GSON.fromJson(json, RecommendationResult.class);
            // A script that yields no value gives JSON null, which Gson turns into a null result,
            // and that becomes an error here.
            if (recommendationResult == null)
                throw new IllegalArgumentException("Can't get recommended products. json=" + json);
            return recommendationResult;
        })
                .map(recommendationResult ->
                {
                    Log.d("HairCareRecommendationHandler", "[parseRecommendationResult] get " + recommendationResult.results.products.size() + " products, status=" + recommendationResult.status);
                    final ImmutableList<String> productIds = FluentIterable.from(recommendationResult.results.products)
                            .transform(product -> Objects.requireNonNull(product).pid)
                            .toList();
                    // Indexes the local records by guid for lookup. A pid with no local record,
                    // for example one removed by the last sync, is filtered out below rather than
                    // failing the call.
                    final Map<String, HairCareProductRecord> records = Maps.uniqueIndex(
                            HairCareProductDao.queryByIds(YMKDatabase.getReadableDatabase(), productIds),
                            record -> Objects.requireNonNull(record).getGuid());
                    Log.d("HairCareRecommendationHandler", "[parseRecommendationResult] match " + records.size() + " products from database");
                    return FluentIterable.from(recommendationResult.results.products)
                            .filter(product -> records.containsKey(Objects.requireNonNull(product).pid))
                            .transform(product -> new HairCareProduct(
                                    Objects.requireNonNull(records.get(Objects.requireNonNull(product).pid)),
                                    product.score,
                                    PerfectLib.configuration.imageSource))
                            .toList();
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerSingleObserver<>(
                        products ->
                        {
                            Log.d("HairCareRecommendationHandler", "[parseRecommendationResult] success");
                            callback.onSuccess((List) products);
                        },
                        throwable ->
                        {
                            Log.e("HairCareRecommendationHandler", "[parseRecommendationResult] failed", throwable);
                            callback.onFailure(throwable);
                        }));
    }

    /**
     * Returns a cold completable, so nothing is removed until it is subscribed. On an io thread it
     * sets clearingAll, then refuses to run while a sync is running. In one Transactions.run call
     * it collects hair care image paths and deletes product and image rows. Finally it clears the
     * saved setting and deletes the image files and the survey directory.
     */
    public Completable clearAll()
    {
        Log.d("HairCareRecommendationHandler", "[clearAll] start");
        return Completable.fromRunnable(() ->
        {
            // The compare-and-set lets only one clear set the flag; a concurrent second call fails
            // with IllegalStateException.
            if (!clearingAll.compareAndSet(false, true))
                throw new IllegalStateException("clearAll() is running");
            try
            {
                // Checked after the flag is set, so a sync starting now sees the flag.
                if (syncingTask.get() != null)
                    throw new SurveySyncingException();
                final SQLiteDatabase database = YMKDatabase.getWritableDatabase();
                // Paths are gathered into a set before the rows are deleted, so a file shared by
                // several rows is deleted only once.
                final Collection<String> filePaths = new HashSet<>();
                Transactions.run(database, () ->
                {
                    filePaths.addAll(DownloadImageContract.Dao.queryFilePaths(database, DownloadImageContract.Type.HAIR_CARE));
                    HairCareProductDao.deleteAll(database);
                    DownloadImageContract.Dao.deleteByType(database, DownloadImageContract.Type.HAIR_CARE);
                });
                // With the setting cleared, the next sync's survey check finds nothing saved and
                // downloads the bundle again, and getRecommendedProducts fails with
                // NoSurveySettingException until then.
                Preferences.clearRecommendationData();
                for (String filePath : filePaths)
                {
                    if (!TextUtils.isEmpty(filePath))
                        FileUtils.deleteRecursive(new File(filePath));
                }
                FileUtils.deleteRecursive(recommendationDir);
            }
            finally
            {
                clearingAll.set(false);
            }
        })
                .subscribeOn(Schedulers.io())
                .doOnComplete(() -> Log.d("HairCareRecommendationHandler", "[clearAll] success"))
                .doOnError(throwable -> Log.e("HairCareRecommendationHandler", "[clearAll] failed", throwable));
    }

    private static final class Singleton
    {
        /**
         * Created when getInstance first touches this holder class.
         */
        static final HairCareRecommendationHandler instance = new HairCareRecommendationHandler();
    }

    //region RecommendationResult JSON classes
    @SuppressWarnings("unused")
    static class RecommendationResult
    {
        /**
         * Only results.products is read by parseRecommendationResult; status is logged.
         */
        final String status;
        final Result results;

        /**
         * Gson calls this no-argument constructor, so fields missing from the JSON keep these
         * defaults, for example an empty product list instead of a null.
         */
        private RecommendationResult()
        {
            status = "";
            results = new Result();
        }
    }

    private static class Result
    {
        final List<Attribute> attributes = Collections.emptyList();
        /**
         * An empty default means a result without products gives an empty list rather than a null
         * list.
         */
        final List<Product> products = Collections.emptyList();
    }

    @SuppressWarnings("unused")
    private static class Attribute
    {
        final String attr;
        final int score;

        private Attribute()
        {
            attr = "";
            score = 0;
        }
    }

    @SuppressWarnings("unused")
    static class Product
    {
        /**
         * Matched against the guid of local product records; score is passed on to
         * HairCareProduct.
         */
        final String pid;
        final int score;

        private Product()
        {
            pid = "";
            score = 0;
        }
    }
    //endregion

    static final class Preferences
    {
        /**
         * Holds only the last setting saved by downloadSurvey after a successful download, stored
         * as JSON under one key.
         */
        private static final SharedPreferences prefs = new BasicPreferences(DatabaseSharedPreferences.create("HairCareRecommendationPreferences"));

        static void saveRecommendationData(RecommendationResponse.Setting setting)
        {
            final String json = GsonBaseResponse.GSON.toJson(setting);
            prefs.edit().putString("HAIR_CARE_RECOMMENDATION_DATA", json).commit();
        }

        static RecommendationResponse.Setting loadRecommendationData()
        {
            // An empty default is returned when nothing is saved; callers treat a null setting as
            // no setting.
            final String json = prefs.getString("HAIR_CARE_RECOMMENDATION_DATA", "");
            if (json == null)
                return null;
            return GsonBaseResponse.GSON.fromJson(json, RecommendationResponse.Setting.class);
        }

        static void clearRecommendationData()
        {
            // Clears every key in this preferences store, which here holds only the saved setting.
            prefs.edit().clear().apply();
        }
    }
}
