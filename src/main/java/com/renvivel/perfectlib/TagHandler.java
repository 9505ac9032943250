/*
 * Keeps a local copy of server tag data for SKUs and looks, and answers queries against it.
 * syncServer hands every concurrent caller one shared, cached sync run. That run does the SKU pass
 * and then the LOOK pass. Each pass sends the stored message digest to the server, turns the reply
 * into tag, tag-image and tag-SKU rows, and may download images. It then replaces the rows in one
 * transaction, deletes image files nothing references any more, and saves the new digest. clearAll
 * wipes the same tables, files and digests; while a sync is registered it fails at once, and
 * syncServer fails while a clear is registered. listGroups, listTags and listGuids read the tables
 * on an io thread, drop entries with no usable SKUs and answer on the main thread.
 */
package com.renvivel.perfectlib;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.renvivel.common.PfCommons;
import com.renvivel.common.concurrent.CallingThread;
import com.renvivel.common.network.NetworkTaskManager;
import com.renvivel.common.network.ProgressCallback;
import com.renvivel.common.utility.BasicPreferences;
import com.renvivel.common.utility.DatabaseSharedPreferences;
import com.renvivel.common.utility.EventPublisher;
import com.renvivel.common.utility.FileUtils;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.hc.database.ymk.downloadimage.DownloadImageDao;
import com.renvivel.perfectlib.hc.database.ymk.downloadimage.DownloadImageInfo;
import com.renvivel.perfectlib.hc.kernelctrl.networktaskmanager.DownloadImageHelper;
import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.perfectlib.internal.InternalErrorRetriever;
import com.renvivel.perfectlib.internal.SkipCallbackException;
import com.renvivel.perfectlib.ph.database.mcsdk.IdRow;
import com.renvivel.perfectlib.ph.database.mcsdk.ProductMappingDatabase;
import com.renvivel.perfectlib.ph.database.ymk.generictag.GenericTagGroupDao;
import com.renvivel.perfectlib.ph.database.ymk.generictag.GenericTagSkuDao;
import com.renvivel.perfectlib.ph.database.ymk.generictag.GenericTagSku;
import com.renvivel.perfectlib.ph.database.ymk.generictag.GenericTagImage;
import com.renvivel.perfectlib.ph.database.ymk.generictag.GenericTagImageDao;
import com.renvivel.perfectlib.ph.database.ymk.generictag.GenericTag;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.tagging.TaggingResponse;
import com.renvivel.perfectlib.ph.kernelctrl.sku.SkuListProvider;
import com.renvivel.perfectlib.ph.utility.networkcache.NetworkCacheRequest;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.perfectlib.ymk.model.SkuBeautyMode;
import com.renvivel.perfectlib.ymk.utility.FileDownloader;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.com.google.common.collect.Multimaps;
import com.renvivel.thirdparty.com.google.common.collect.Sets;
import com.renvivel.thirdparty.com.google.common.util.concurrent.Uninterruptibles;
import com.renvivel.thirdparty.io.reactivex.Completable;
import com.renvivel.thirdparty.io.reactivex.Observable;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposable;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposables;
import com.renvivel.thirdparty.io.reactivex.internal.functions.Functions;
import com.renvivel.thirdparty.io.reactivex.internal.observers.CallbackCompletableObserver;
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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * <p>A tagging system for querying Tag-related information which is downloaded from server.
 * </p>
 */
public final class TagHandler
{
    /**
     * Log tag shared by every message in this class, including those in the static helpers.
     */
    private static final String TAG = "TagHandler";

    /**
     * Holds the sync run in progress, or null when none is registered. obtainSyncingTask sets it
     * by compare-and-set, and the pipeline's doOnTerminate or doOnDispose clears it. clearAll
     * reads it to refuse clearing during a sync.
     */
    private final AtomicReference<SyncingTask> syncTask = new AtomicReference<>();
    /**
     * Non-null while the cached Completable from clearAllData is in flight, and reset by that
     * Completable's doFinally. syncServer checks it and refuses to start while a clear is
     * registered.
     */
    private final AtomicReference<Completable> clearTask = new AtomicReference<>();

    /**
     * Returns the sync run that all current callers share, and installs a new one only when none
     * is registered.
     */
    private SyncingTask obtainSyncingTask()
    {
        // A new cancelable, publisher and pipeline are built on every call, and they are dropped
        // when a run is already registered. Nothing executes at this point because the pipeline is
        // deferred until subscription.
        DownloadTaskCancelable newCancelable = new DownloadTaskCancelable(TagHandler.class.getSimpleName() + "#syncServer");
        EventPublisher newPublisher = new EventPublisher();
        // defer builds both passes only at first subscription. subscribeOn moves the work to an io
        // thread. doOnTerminate and doOnDispose release syncTask so the next syncServer call
        // starts a fresh run. cache lets every caller subscribe to the same single execution and
        // receive its one result.
        Completable newCompletable = Completable.defer(() -> {
            // SKU progress is scaled into 0 to 0.49 of the overall value; for example, an SKU pass
            // at 0.5 is published as 0.245.
            ProgressCallback skuProgressCallback = progress -> newPublisher.publish(SyncServerCallback.class,
                    subscriber -> subscriber.progress(progress * 0.49),
                    CallingThread.ANY);
            // LOOK progress fills the upper half: 0 maps to 0.5 and 1 maps to 1.0, so a LOOK pass
            // at 0.2 is published as 0.6.
            ProgressCallback lookProgressCallback = progress -> newPublisher.publish(SyncServerCallback.class,
                    subscriber -> subscriber.progress(progress * 0.5 + 0.5),
                    CallingThread.ANY);
            // concatArray subscribes to LOOK only after SKU completes, so an SKU error ends the
            // run without a LOOK pass. Both passes use the same cancelable, so one cancel stops
            // whichever pass is running.
            return Completable.concatArray(syncServerByType(Type.SKU, newCancelable, skuProgressCallback),
                                           syncServerByType(Type.LOOK, newCancelable, lookProgressCallback));
        }).subscribeOn(Schedulers.io())
                .doOnTerminate(() -> syncTask.set(null))
                .doOnDispose(() -> syncTask.set(null))
                .cache();
        // Loops until it either finds a registered run or installs its own. compareAndSet fails
        // only when another thread installed a run between get and set, and the next iteration
        // then returns that run.
        while (true)
        {
            SyncingTask task = syncTask.get();
            if (task != null)
            {
                return task;
            }

            task = new SyncingTask(newCancelable, newPublisher, newCompletable);
            if (syncTask.compareAndSet(null, task))
            {
                return task;
            }
        }
    }

    /**
     * Builds the pipeline for one data type: product masks first for SKU, then the tag request and
     * table refresh, then product mappings for SKU.
     */
    private static Completable syncServerByType(Type type,
                                                DownloadTaskCancelable cancelable,
                                                ProgressCallback progressCallback)
    {
        // All three arguments are required; a null fails here, before any pipeline is built.
        Objects.requireNonNull(type);
        Objects.requireNonNull(cancelable);
        Objects.requireNonNull(progressCallback);

        Log.d(TAG,"[syncServerByType] start. type=" + type);

        // Read once per pass, when syncServerByType is called at subscription time. Images are
        // downloaded during sync only for the FILE image source; otherwise rows keep just the URL.
        boolean preDownloadImages = PerfectLib.configuration.imageSource == Configuration.ImageSource.FILE;

        return
                // Progress 0%
                Completable.defer(() -> {
                    // Progress is posted through PfCommons.post, not invoked inline on the io
                    // thread that runs the pass.
                    PfCommons.post(() -> progressCallback.onProgressChange(0));
                    // Only the SKU pass refreshes product masks first. The tag request is chained
                    // with andThen, so it starts only after that Completable completes and never
                    // runs if it fails.
                    if (type == Type.SKU)
                    {
                        return ProductMaskHelper.syncProductMasks();
                    }
                    return Completable.complete();
                })
                .andThen(
                // Request server with message digest
                Single.defer(() -> {
                    // The digest saved by the last successful pass of this type is sent with the
                    // request, keyed by type.key.
                    String messageDigest = Preferences.getMessageDigest(type);
                    return new NetworkCacheRequest.Builder(type.key, messageDigest).build();
                })
                // Parse response
                .flatMapCompletable(networkCacheResponse -> {
                    // If up-to-date, done
                    if (networkCacheResponse.getResponseCode() == 304)
                    {
                        // A 304 response ends the pass at progress 1 and leaves tables, files and
                        // the stored digest untouched. The SKU pass still goes on to the mapping
                        // update chained after this step.
                        Log.d(TAG, "[syncServer] type=" + type + " up-to-date");
                        // Progress 100%
                        PfCommons.post(() -> progressCallback.onProgressChange(1));
                        return Completable.complete();
                    }
                    // Checked after the request returns and again after each group during
                    // conversion, so a cancel stops the pass before any rows are written.
                    cancelable.throwIfCanceled();
                    // Progress 10%
                    PfCommons.post(() -> progressCallback.onProgressChange(0.1));

                    // Convert server response to our database entities
                    TaggingResponse response = Objects.requireNonNull(networkCacheResponse.getResult());

                    // The result holds the groups to convert and the guid lookup that supplies
                    // each SKU row's subtype.
                    TaggingResponse.TaggingResult result = response.getTaggingResult();

                    List<GenericTag> tagList = Collections.synchronizedList(new ArrayList<>());
                    List<GenericTagImage> tagImageList = Collections.synchronizedList(new ArrayList<>());
                    List<GenericTagSku> tagSkuList = Collections.synchronizedList(new ArrayList<>());
                    // Fills the three lists in place. tagImageList is used twice: it selects the
                    // images to download, and inside the transaction it shows which previously
                    // stored tag images are gone.
                    convertResponseToDbInfos(cancelable, result, tagList, tagImageList, tagSkuList);

                    // Progress 20%
                    PfCommons.post(() -> progressCallback.onProgressChange(0.2));

                    // Download images
                    // Download all tag images if we preload the files
                    return Observable.merge(downloadImages(type, cancelable, progressCallback, preDownloadImages, tagImageList))
                            .toList()
                            .doOnSuccess(downloadedImageBuilderList -> {
                                // Progress 80%
                                PfCommons.post(() -> progressCallback.onProgressChange(0.8));

                                // Observable.merge subscribes to every per-image stream and toList
                                // waits for all of them. One failed download therefore fails the
                                // whole pass, nothing below runs and the old digest stays. With no
                                // images, toList emits an empty list and this block still runs.
                                // Paths collected here are deleted only after runInTransaction
                                // returns.
                                Collection<String> unusedImageGuardian = new ArrayList<>();
                                Log.d(TAG, "[insertToDb] start");

                                // One writable handle is used for every read and write in the
                                // transaction below.
                                SQLiteDatabase writableDatabase = YMKDatabase.getWritableDatabase();
                                // Insert all tags to database
                                DBUtility.runInTransaction(writableDatabase, () -> {
                                    Log.d(TAG, "[insertToDb] enter transaction");
                                    // Get current tag-images before we empty the GenericTagImage table
                                    Set<Long> existTagIds = Multimaps.index(tagImageList, image -> Objects.requireNonNull(image).getId()).keySet();
                                    // existTagIds, built just above, holds the tag image ids in
                                    // the new response. historyTagIds holds the ids stored for
                                    // this type's categories. It must be read before the
                                    // deleteByCategoryIds calls further down, because those calls
                                    // remove the rows it comes from.
                                    Set<Long> historyTagIds = new HashSet<>();
                                    for (String tagKeyword : type.tagKeywords)
                                    {
                                        // Gathered per category keyword, so only this type's
                                        // categories are compared and the other type's images
                                        // never count as missing.
                                        historyTagIds.addAll(GenericTagImageDao.INSTANCE.getIdsByCategoryId(YMKDatabase.getReadableDatabase(), tagKeyword));
                                    }
                                    // A live view of stored ids that the response no longer
                                    // contains; for example, stored ids {1,2,3} and new ids
                                    // {2,3,4} leave {1}.
                                    Set<Long> missingTagIds = Sets.filter(historyTagIds, tagId -> !existTagIds.contains(tagId));

                                    // Collects the download rows removed for missing tags, so
                                    // their files can be checked once the new rows are in.
                                    List<DownloadImageInfo> existDownloadImageInfos = new ArrayList<>();

                                    // Query from DownloadImage table and delete them
                                    for (long imageId : missingTagIds)
                                    {
                                        // Download rows are keyed by the tag image id as a string,
                                        // which matches setReferenceId in downloadImages.
                                        String referenceId = Long.toString(imageId);
                                        // Rows are read before they are deleted so their URL and
                                        // path are still known for the file check below.
                                        List<DownloadImageInfo> downloadImageInfos = DownloadImageDao.INSTANCE.getByReferenceId(writableDatabase, referenceId);
                                        DownloadImageDao.INSTANCE.deleteByReferenceId(writableDatabase, referenceId);
                                        existDownloadImageInfos.addAll(downloadImageInfos);
                                    }

                                    // Update DownloadImage table
                                    for (DownloadImageInfo.Builder builder : downloadedImageBuilderList)
                                    {
                                        // insertOrReplace also overwrites rows for images that
                                        // survive from the last sync, so their path and size
                                        // follow the new builders. A builder from URL-only mode
                                        // carries no path.
                                        DownloadImageDao.INSTANCE.insertOrReplace(writableDatabase, builder.build());
                                    }

                                    // Build unused image paths
                                    List<String> unusedPathList = new ArrayList<>();
                                    // Runs after the new rows are inserted, so a URL still used by
                                    // any tag, old or new, keeps its file.
                                    for (DownloadImageInfo info : existDownloadImageInfos)
                                    {
                                        String url = info.getUrl();
                                        // If the url is still in the database, do not delete it
                                        if (DownloadImageDao.INSTANCE.getByUrl(writableDatabase, url).isEmpty())
                                        {
                                            // Reached only when no download row names this URL any
                                            // more; for example, if a removed tag and a remaining
                                            // tag share one URL, the file stays.
                                            unusedPathList.add(info.getPath());
                                        }
                                    }
                                    // Copied out so the deletion below runs outside the
                                    // transaction.
                                    unusedImageGuardian.addAll(unusedPathList);

                                    // Insert new tag to GenericTag table
                                    GenericTagGroupDao.INSTANCE.deleteByCategoryIds(writableDatabase, type.tagKeywords);
                                    // Each table is emptied only for this type's category ids
                                    // before the insert, so an SKU pass leaves look rows in place
                                    // and a LOOK pass leaves SKU rows.
                                    GenericTagGroupDao.INSTANCE.insertOrReplace(writableDatabase, tagList);

                                    // Insert new tag to GenericTagImage table
                                    GenericTagImageDao.INSTANCE.deleteByCategoryIds(writableDatabase, type.tagKeywords);
                                    // Replaced after the missing-id query above, which depended on
                                    // the old rows of this table.
                                    GenericTagImageDao.INSTANCE.insertOrReplace(writableDatabase, tagImageList);

                                    // Insert new tag to GenericTagSku table
                                    GenericTagSkuDao.INSTANCE.deleteByCategoryIds(writableDatabase, type.tagKeywords);
                                    GenericTagSkuDao.INSTANCE.insertOrReplace(writableDatabase, tagSkuList);

                                    Log.d(TAG, "[insertToDb] exit transaction");
                                });
                                Log.d(TAG, "[insertToDb] end");

                                // Progress 90%
                                PfCommons.post(() -> progressCallback.onProgressChange(0.9));

                                // Delete unused files
                                Log.d(TAG, "[deleteUnusedImages] start");
                                // File deletion follows the transaction, and paths are removed
                                // only when their rows are already gone.
                                for (final String imagePath : unusedImageGuardian)
                                {
                                    // Rows stored without a path, as in URL-only mode, are
                                    // skipped.
                                    if (!TextUtils.isEmpty(imagePath))
                                    {
                                        FileUtils.deleteRecursive(new File(imagePath));
                                    }
                                }
                                Log.d(TAG, "[deleteUnusedImages] end");

                                // Update local message digest
                                Log.d(TAG, "[updateMessageDigest] start");
                                // Saved last, after the rows and files are updated. Any earlier
                                // failure leaves the old digest, so the next sync fetches full
                                // data again instead of getting a 304.
                                Preferences.setMessageDigest(type, response.getMessageDigest());
                                Log.d(TAG, "[updateMessageDigest] end");

                                // Progress 100%
                                PfCommons.post(() -> progressCallback.onProgressChange(1));
                            }).ignoreElement();
                }))
                .andThen(
                Completable.defer(() -> {
                            if (type == Type.SKU)
                            {
                                // The SKU pass ends by updating product mappings for the SKU
                                // category ids. andThen runs this step after either branch above
                                // completes, including the 304 branch.
                                return ProductMappingUtility.updateMappings((Iterable<String>) type.tagKeywords);
                            }
                            // LOOK has no mapping step.
                            return Completable.complete();
                }))
                .doOnComplete(() -> Log.d(TAG, "[syncServerByType] end. type=" + type))
                .doOnError(ex -> Log.d(TAG, "[syncServerByType] failed. type=" + type, ex));
    }

    /**
     * Returns one lazy stream per distinct tag image that has a URL. Each stream emits the builder
     * for its DownloadImage row, with path and size when a local file exists or is downloaded.
     * Database lookups happen now, but downloads start only when the streams are subscribed.
     */
    private static List<Observable<DownloadImageInfo.Builder>> downloadImages(Type type,
                                                                              DownloadTaskCancelable cancelable,
                                                                              ProgressCallback progressCallback,
                                                                              boolean preDownloadImages,
                                                                              Iterable<GenericTagImage> tagImageList)
    {
        Log.d(TAG, "[downloadImages] start");
        // Deduplicate GenericTagImage by tag id
        Map<Long, GenericTagImage> uniqueTagImages = new HashMap<>();
        for (GenericTagImage outputRow : tagImageList)
        {
            // When an id repeats, the last image seen wins, so each tag image yields at most one
            // row and one download.
            uniqueTagImages.put(outputRow.getId(), outputRow);
        }
        Collection<GenericTagImage> distinctTagImages = uniqueTagImages.values();
        // tagCount is the divisor for progress. When it is zero the loop body never runs, so no
        // division by zero occurs.
        int tagCount = distinctTagImages.size();
        AtomicInteger tagCounter = new AtomicInteger();

        // Per-call map from URL to stored row, filled only from database hits, so a URL shared by
        // several tags is queried once.
        Map<String, DownloadImageInfo> existImages = new HashMap<>();
        List<Observable<DownloadImageInfo.Builder>> downloadImageObservableList = new ArrayList<>();
        for (GenericTagImage tagImage : distinctTagImages)
        {
            String url = tagImage.getUrl();
            // Images without a URL get no stream and no download row, and count toward progress at
            // once.
            if (TextUtils.isEmpty(url))
            {
                // Progress 20 to 79%
                PfCommons.post(() -> progressCallback.onProgressChange(0.2 + (0.59 * tagCounter.incrementAndGet() / tagCount)));
                // Progress moves from 0.2 to 0.79 as images finish. With 4 distinct tags, the
                // second finished gives 0.2 + 0.59 × 2 / 4 = 0.495, and the fourth gives 0.79.
                continue;
            }

            // The reference id ties the row to the tag image id. The type marks the row as TAG_SKU
            // or TAG_LOOK, and clearAllData finds rows by that type.
            DownloadImageInfo.Builder builder = new DownloadImageInfo.Builder()
                    .setUrl(url)
                    .setReferenceId(Long.toString(tagImage.getId()))
                    .setType(type.downloadType);

            Single<DownloadImageInfo.Builder> downloadImageObservable;
            // Without pre-download, the row records only the URL, reference and type.
            if (!preDownloadImages)
            {
                // Return without download image
                downloadImageObservable = Single.just(builder);
            }
            else
            {
                // Download and return with downloaded image info
                Optional<DownloadImageInfo> existImageInfo;
                if (existImages.containsKey(url))
                {
                    existImageInfo = Optional.of(Objects.requireNonNull(existImages.get(url)));
                }
                else
                {
                    // When several stored rows share the URL, the first one supplies the path and
                    // size.
                    final List<DownloadImageInfo> infoList = DownloadImageDao.INSTANCE.getByUrl(YMKDatabase.getReadableDatabase(), url);
                    if (!infoList.isEmpty())
                    {
                        final DownloadImageInfo info = infoList.get(0);
                        existImageInfo = Optional.of(info);
                        // Update cache
                        existImages.put(url, info);
                    }
                    else
                    {
                        existImageInfo = Optional.absent();
                    }
                }

                if (existImageInfo.isPresent())
                {
                    // Return without download image
                    final DownloadImageInfo existImage = existImageInfo.get();
                    // A stored file is reused, and its path and size are copied into the new row
                    // with no network request.
                    downloadImageObservable = Single.just(builder.setPath(existImage.getPath()).setSize(existImage.getSize()));
                }
                else
                {
                    // Download and return with downloaded image info
                    final String unescapeUrl = NetworkManager.getHeDomainString(url);
                    // The converted URL is used only for the download and for logging. The row
                    // keeps the original URL, so later getByUrl lookups match on the original.
                    List<DownloadImageHelper.DownloadComponent> component = Collections.singletonList(new DownloadImageHelper.DownloadComponent(unescapeUrl));
                    // Blocks a FileDownloader.DOWNLOAD_SCHEDULER thread on the helper's future,
                    // waiting through interrupts. The first file returned becomes the row's path,
                    // and File.length gives its size.
                    downloadImageObservable = Single.fromCallable(() -> Uninterruptibles.getUninterruptibly(DownloadImageHelper
                            .getDownloadImageObservable(component, NetworkTaskManager.TaskPriority.LOW, cancelable)
                            .map(imageFiles -> imageFiles.get(0))
                            .toFuture()))
                            .subscribeOn(FileDownloader.DOWNLOAD_SCHEDULER)
                            .map(file -> builder
                                    .setPath(file.getAbsolutePath())
                                    .setSize(file.length()))
                            .doOnSuccess(d -> Log.d(TAG, "[downloadImage] Download success tagId=" + tagImage.getId() + ", url=" + unescapeUrl))
                            .doOnError(ex -> Log.e(TAG, "[downloadImage] Download failed tagId=" + tagImage.getId() + ", url=" + unescapeUrl, ex));
                }
            }
            // Only success advances the counter. An error goes straight to the merged stream and
            // fails the pass.
            downloadImageObservableList.add(
                    downloadImageObservable
                            .doOnSuccess(builderWithPath -> {
                                // Progress 20 to 79%
                                PfCommons.post(() -> progressCallback.onProgressChange(0.2 + (0.59 * tagCounter.incrementAndGet()) / tagCount));
                            })
                            .toObservable());
        }
        // Logged when the streams are built, before any download has started.
        Log.d(TAG, "[downloadImages] end");
        // Only images with a URL appear in this list, so its size can be smaller than tagCount.
        return downloadImageObservableList;
    }

    // Lists the SKU guids of a tag, skipping SKUs filtered out by the product mask when required
    private static List<String> getGenericTagGuids(TagType type, String tagId)
    {
        // One readable handle serves the SKU query; each mask check below asks YMKDatabase for the
        // readable database again.
        SQLiteDatabase db = YMKDatabase.getReadableDatabase();

        // True only for the eyebrow category, and passed on to the DAO query.
        boolean isEyebrow = SkuBeautyMode.FeatureType.EYE_BROW.toString().equals(type.categoryId);

        // Rows match the tag id within the type's category id and sub type.
        List<GenericTagSku> rowList = GenericTagSkuDao.INSTANCE.getByTagId(db, type.categoryId, type.subType, tagId, isEyebrow);
        ImmutableList.Builder<String> guidListBuilder = ImmutableList.builder();

        for (GenericTagSku outputRow : rowList)
        {
            if (type.filterByProductMask)
            {
                com.renvivel.perfectlib.ph.database.ymk.sku.SelectiveProductDao newSelectiveProductDao = com.renvivel.perfectlib.ph.database.ymk.sku.SelectiveProductDao.INSTANCE;
                // With filterByProductMask set, a SKU is kept only when
                // SelectiveProductDao.contains reports its guid in the database.
                if (!com.renvivel.perfectlib.ph.database.ymk.sku.SelectiveProductDao.contains(YMKDatabase.getReadableDatabase(), outputRow.getSkuGuid()))
                {
                    Log.d(TAG, "[getGenericTagGuids] Filter out SKU by product mask. skuGuid=" + outputRow.getSkuGuid());
                    continue;
                }
            }

            guidListBuilder.add(outputRow.getSkuGuid());
        }

        // Immutable, in the order the DAO returned rows; empty when the tag has no rows or every
        // SKU was filtered out.
        return guidListBuilder.build();

    }

    /**
     * Looks up each guid's IdRow in ProductMappingDatabase and keeps only non-empty product names.
     * The result can therefore be shorter than the input, and empty even when guids exist.
     */
    private static List<String> mapToProductNames(List<String> guids)
    {
        ImmutableList.Builder<String> productNameListBuilder = ImmutableList.builder();
        ProductMappingDatabase database = ProductMappingDatabase.getInstance();
        for (IdRow row : database.getIdRows(guids))
        {
            String productName = row.getProductName();
            if (!TextUtils.isEmpty(productName))
            {
                productNameListBuilder.add(productName);
            }
        }

        return productNameListBuilder.build();
    }

    /**
     * Flattens the response tree of group, item, image and SKU into three row lists. Each item
     * becomes a GenericTag row, which listGroups serves as a tag group. Each image becomes a
     * GenericTagImage row whose group id is the item id, which listTags serves as a tag. Each SKU
     * guid of an image becomes a GenericTagSku row.
     */
    private static void convertResponseToDbInfos(DownloadTaskCancelable cancelable,
                                                 TaggingResponse.TaggingResult result,
                                                 Collection<GenericTag> tagList,
                                                 Collection<GenericTagImage> tagImageList,
                                                 Collection<GenericTagSku> tagSkuList)
    {
        Log.d(TAG, "[convertResponseToDbInfos] start");
        // The lookup gives each SKU guid its subtype, and getGenericTagGuids later filters by that
        // value.
        TaggingResponse.TaggingResult.GuidLookup guidLookup = result.getGuidLookup();
        for (TaggingResponse.TaggingResult.TaggingGroup group : result.getGroups())
        {
            String categoryId = group.getCategoryId();
            // Recommendation is set per group: a SKU is marked recommended in every image of the
            // group when the group's list contains it.
            List<String> recommendSkuGuids = group.getRecommendSkuGuids();
            for (TaggingResponse.TaggingResult.TaggingGroup.TaggingItem item : group.getItems())
            {
                GenericTag newTag = new GenericTag.Builder()
                        .setCategoryId(categoryId)
                        .setId(item.getId())
                        .setName(item.getName())
                        .setDetail(item.getDetail())
                        .build();
                tagList.add(newTag);
                for (TaggingResponse.TaggingResult.TaggingGroup.TaggingItem.TaggingImage image : item.getImages())
                {
                    GenericTagImage newTagImage = new GenericTagImage.Builder()
                            .setCategoryId(categoryId)
                            .setId(image.getId())
                            .setName(image.getName())
                            .setUrl(image.getUrl())
                            .setGroupId(item.getId())
                            .build();
                    // Image rows carry the group's category id, so deleteByCategoryIds in the sync
                    // transaction can replace them per type.
                    tagImageList.add(newTagImage);
                    for (String skuGuid : image.getSkuGuids())
                    {
                        // The tag id is the image id, which links SKU rows to GenericTagImage
                        // rows. When guidLookup has no entry for the guid, the subtype is set to
                        // an empty string.
                        GenericTagSku newTagSku = GenericTagSku.builder()
                                .setCategoryId(categoryId)
                                .setSubType(guidLookup.get(skuGuid).or(""))
                                .setTagId(image.getId())
                                .setRecommended(recommendSkuGuids.contains(skuGuid))
                                .setSkuGuid(skuGuid)
                                .build();
                        tagSkuList.add(newTagSku);
                    }
                }
            }
            // Cancellation is checked after each whole group, so a cancel during a group's
            // conversion takes effect after that group ends.
            cancelable.throwIfCanceled();
        }
        Log.d(TAG, "[convertResponseToDbInfos] end");
    }

    private static boolean shouldApplyMappingFilter(TagType tagType, boolean isMappingMode)
    {
        // True only for non-look tag types in mapping mode; look tags always return raw guids.
        return tagType != TagType.LOOK && isMappingMode;
    }

    /**
     * Deletes all tag data and downloaded tag images. Only one clearing task runs at the same time.
     *
     * @return A cached task that does the clean job asynchronously.
     */
    private Completable clearAllData()
    {
        // Runs on an io thread and is cached so every caller shares one execution. doFinally
        // resets clearTask whether the run completes, fails or is disposed.
        Completable newCompletable = Completable.fromRunnable(() -> {
            SQLiteDatabase writableDatabase = YMKDatabase.getWritableDatabase();

            // A HashSet, so a path recorded under both download types is deleted only once.
            Collection<String> deleteFileItems = new HashSet<>();
            DBUtility.runInTransaction(writableDatabase, () -> {
                // Delete data from all related tables
                GenericTagGroupDao.INSTANCE.deleteAll(YMKDatabase.getReadableDatabase());
                GenericTagImageDao.INSTANCE.deleteAll(YMKDatabase.getReadableDatabase());
                GenericTagSkuDao.INSTANCE.deleteAll(YMKDatabase.getReadableDatabase());

                // Paths are read before their rows are deleted in the same transaction; otherwise
                // they could no longer be found.
                deleteFileItems.addAll(DownloadImageDao.INSTANCE.getPathsByType(writableDatabase, DownloadImageDao.Type.TAG_SKU));
                deleteFileItems.addAll(DownloadImageDao.INSTANCE.getPathsByType(writableDatabase, DownloadImageDao.Type.TAG_LOOK));
                DownloadImageDao.INSTANCE.deleteByType(writableDatabase, DownloadImageDao.Type.TAG_SKU);
                DownloadImageDao.INSTANCE.deleteByType(writableDatabase, DownloadImageDao.Type.TAG_LOOK);
            });

            // Removing both digests makes the next sync request full data instead of receiving a
            // 304 while the tables are empty.
            Preferences.clear();

            // Files are deleted only after the transaction has returned.
            for (final String imagePath : deleteFileItems)
            {
                if (!TextUtils.isEmpty(imagePath))
                {
                    FileUtils.deleteRecursive(new File(imagePath));
                }
            }
        }).subscribeOn(Schedulers.io())
                .doFinally(() -> clearTask.set(null))
                .cache();
        // Only one clearing task at the same time
        while (true)
        {
            // Same installation loop as obtainSyncingTask. A caller that loses the race returns
            // the other caller's cached Completable and shares its result.
            Completable task = clearTask.get();
            if (task != null)
            {
                return task;
            }

            if (clearTask.compareAndSet(null, newCompletable))
            {
                return newCompletable;
            }
        }
    }

    /**
     * @return A TagHandler singleton instance
     */
    public static TagHandler getInstance()
    {
        // The holder class is initialised on the first getInstance call, under Java's
        // class-initialisation rules, so exactly one instance is created lazily.
        return Singleton.instance;
    }

    /**
     * Private constructor: getInstance is the only way to obtain a TagHandler.
     */
    private TagHandler()
    {
    }

    /**
     * Clears all synced tag data and downloaded tag images.
     * This function fails immediately if syncServer() is running.
     *
     * @param callback A callback that informs about the result of the task.
     */
    public final void clearAll(ClearAllCallback callback)
    {
        Objects.requireNonNull(callback, "callback can't be null");

        // When a sync is registered, onFailure is called directly on the calling thread and
        // nothing is posted. Otherwise the result arrives on the main thread.
        if (syncTask.get() != null)
        {
            callback.onFailure(new IllegalStateException("syncServer() is running"));
            return;
        }
        Log.d(TAG,"[clearAll] start");
        // Returns the cached clear run that is already registered, if there is one, so overlapping
        // clearAll calls each get the same outcome.
        clearAllData()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CallbackCompletableObserver
                    (
                        ex -> {
                            Log.e(TAG,"[clearAll] failed", ex);
                            callback.onFailure(ex);
                        },
                        () -> {
                            Log.d(TAG,"[clearAll] succeeded");
                            callback.onSuccess();
                        }
                    ));
    }

    /**
     * List all tag groups belonged to the tag type.
     *
     * @param tagType  Type of Tag. {@link TagType}
     * @param callback A callback that informs about the result of the task and returns the list of tag groups.
     */
    public final void listGroups(TagType tagType, ListGroupsCallback callback)
    {
        Objects.requireNonNull(tagType, "tagType can't be null");
        Objects.requireNonNull(callback, "callback can't be null");

        // The license is checked per tag type. On failure the error is posted and no query runs.
        if (tagType.isUnlicensed())
        {
            PfCommons.post(() ->
                    callback.onFailure(new UnsupportedOperationException("Doesn't have a valid license.")));
            return;
        }

        Log.d(TAG,"[listGroups] start");
        // Mapping mode is read once on the calling thread, so every group in this query uses the
        // same value.
        final boolean isMappingMode = PerfectLib.configuration.isMappingMode;
        Disposable newTask = Single.fromCallable(() -> GenericTagGroupDao.INSTANCE.getByCategoryId(YMKDatabase.getReadableDatabase(), tagType.categoryId))
                .subscribeOn(Schedulers.io())
                .flattenAsObservable(Functions.<List<GenericTag>>identity())
                .filter(group -> {
                    // Filter out invalid group
                    SQLiteDatabase readableDatabase = YMKDatabase.getReadableDatabase();
                    String groupId = Long.toString(group.getId());
                    // A group is kept when at least one of its images has SKU guids and, under the
                    // mapping filter, at least one product name. For example, in mapping mode a
                    // group whose images have either no guids or guids with no product names is
                    // dropped.
                    List<GenericTagImage> images = GenericTagImageDao.INSTANCE.getByGroupId(readableDatabase, tagType.categoryId, groupId);
                    for (GenericTagImage image : images)
                    {
                        final List<String> tagSkuGuids = getGenericTagGuids(tagType, Long.toString(image.getId()));
                        if (tagSkuGuids.isEmpty())
                        {
                            continue;
                        }
                        if (shouldApplyMappingFilter(tagType, isMappingMode) && mapToProductNames(tagSkuGuids).isEmpty())
                        {
                            continue;
                        }
                        return true;
                    }
                    return false;
                })
                .map(row -> {
                    // The group id is the stored item id as a string, and listTags accepts that
                    // string as groupId.
                    TagGroup.Builder builder = TagGroup.builder()
                            .setId(Long.toString(row.getId()))
                            .setName(row.getName())
                            .setDetail(row.getDetail());
                    return new TagGroup(builder, (byte) 0);
                })
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        // onSuccess
                        list -> {
                            Log.d(TAG,"[listGroups] succeeded");
                            callback.onSuccess(list);
                        },
                        // onError
                        ex -> {
                            Log.d(TAG, "[listGroups] failed");
                            callback.onFailure(ex);
                        }
                );
        // Registered in PerfectLib.taskDisposables so the query can be disposed together with
        // other running tasks.
        PerfectLib.taskDisposables.add(newTask);
    }

    /**
     * List all SKU guids belonged to the tag type and tag id.
     *
     * @param tagType  Type of Tag. {@link TagType}
     * @param tagId    Id of the tag.
     * @param callback A callback that informs about the result of the task and returns the list of guids.
     */
    public final void listGuids(TagType tagType, String tagId, ListGuidsCallback callback)
    {
        Objects.requireNonNull(tagType, "tagType can't be null");
        Objects.requireNonNull(tagId, "tagId can't be null");
        Objects.requireNonNull(callback, "callback can't be null");

        if (tagType.isUnlicensed())
        {
            PfCommons.post(() ->
                    callback.onFailure(new UnsupportedOperationException("Doesn't have a valid license.")));
            return;
        }

        Log.d(TAG,"[listGuids] start");
        final boolean isMappingMode = PerfectLib.configuration.isMappingMode;
        // Returns raw guids, or product names when the mapping filter applies. subscribeOn is
        // placed after map but still moves both the query and the mapping onto an io thread.
        Disposable newTask = Single.fromCallable(() -> getGenericTagGuids(tagType, tagId))
                .map(guids -> {
                    if (shouldApplyMappingFilter(tagType, isMappingMode))
                    {
                        return mapToProductNames(guids);
                    }
                    return guids;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        // onSuccess
                        list -> {
                            Log.d(TAG,"[listGuids] succeeded");
                            callback.onSuccess(list);
                        },
                        // onError
                        ex -> {
                            Log.d(TAG, "[listGuids] failed");
                            callback.onFailure(ex);
                        }
                );
        PerfectLib.taskDisposables.add(newTask);
    }

    /**
     * List all tags belonged to the tag type and group id.
     *
     * @param tagType  Type of Tag. {@link TagType}
     * @param groupId  Id of the tag group.
     * @param callback A callback that informs about the result of the task and returns the list of tags.
     */
    public final void listTags(TagType tagType, String groupId, ListTagsCallback callback)
    {
        Objects.requireNonNull(tagType, "tagType can't be null");
        Objects.requireNonNull(groupId, "groupId can't be null");
        Objects.requireNonNull(callback, "callback can't be null");

        if (tagType.isUnlicensed())
        {
            PfCommons.post(() ->
                    callback.onFailure(new UnsupportedOperationException("Doesn't have a valid license.")));
            return;
        }

        Log.d(TAG,"[listTags] start");
        final boolean isMappingMode = PerfectLib.configuration.isMappingMode;
        // The image source is read once, like mapping mode, and copied into every Tag built by
        // this query.
        final Configuration.ImageSource imageSource = PerfectLib.configuration.imageSource;
        // groupId is compared as given against the stored group id, which is the item id as a
        // string.
        Disposable newTask = Single.fromCallable(() -> GenericTagImageDao.INSTANCE.getByGroupId(YMKDatabase.getReadableDatabase(), tagType.categoryId, groupId))
                .subscribeOn(Schedulers.io())
                .flattenAsObservable(Functions.<List<GenericTagImage>>identity())
                // Filter out invalid tag
                .filter(image -> {
                    // A tag is kept when it has guids or, in mapping mode for non-look types, at
                    // least one product name.
                    final List<String> tagSkuGuids = getGenericTagGuids(tagType, Long.toString(image.getId()));
                    if (shouldApplyMappingFilter(tagType, isMappingMode))
                    {
                        return !mapToProductNames(tagSkuGuids).isEmpty();
                    }
                    return !tagSkuGuids.isEmpty();
                })
                .map(row -> {
                    Tag.Builder builder = Tag.builder()
                            .setId(Long.toString(row.getId()))
                            .setName(row.getName())
                            .setImageUrl(row.getUrl())
                            .setImageSource(imageSource);
                    return new Tag(builder, (byte) 0);
                })
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        // onSuccess
                        list -> {
                            Log.d(TAG,"[listTags] succeeded");
                            callback.onSuccess(list);
                        },
                        // onError
                        ex -> {
                            Log.d(TAG, "[listTags] failed");
                            callback.onFailure(ex);
                        }
                );
        PerfectLib.taskDisposables.add(newTask);
    }

    /**
     * <p>Synchronize Makeup Tag information from the server asynchronously.
     * It will download Makeup Tag information, save them to internal database
     * and can be queried by listGroups/listGuids/listTags.
     * </p>
     *
     * @param callback A callback that informs about the result of the task and returns the partial tag results.
     * @return A Cancelable object that can abort the task.
     */
    public final Cancelable syncServer(SyncServerCallback callback)
    {
        Objects.requireNonNull(callback, "callback can't be null");

        // Sync is allowed when either MAKEUP or HAIR_COLOR is enabled. Otherwise the failure is
        // posted and NOP is returned, so the caller always receives a non-null Cancelable.
        if (!PerfectLib.enabledFunctionalities.contains(Functionality.MAKEUP) &&
                !PerfectLib.enabledFunctionalities.contains(Functionality.HAIR_COLOR))
        {
            PfCommons.post(() ->
                    callback.onFailure(new UnsupportedOperationException("Doesn't have a valid license.")));
            return DownloadTaskCancelable.NOP;
        }

        Log.d(TAG,"[syncServer] start");

        SyncingTask task;
        try
        {
            // Refuses to start while a clear is registered; the catch below turns this into a
            // posted failure.
            if (clearTask.get() != null)
            {
                throw new IllegalStateException("clearAll() is running");
            }
            // Concurrent callers get the same run and the same cancelable.
            task = obtainSyncingTask();

            // The callback receives progress from the run's shared publisher.
            task.publisher.subscribe(SyncServerCallback.class, callback);
            // Disposing the cancelable calls unsubscribe for SyncServerCallback on the shared
            // publisher. The same cancelable is returned to every caller of this run, so canceling
            // through any of them acts on the shared run.
            task.cancelable.addDisposables(Disposables.fromAction(() -> task.publisher.unsubscribe(SyncServerCallback.class)));
            // task.disposable cancels the run's cancelable, so disposing
            // PerfectLib.taskDisposables cancels the sync.
            PerfectLib.taskDisposables.add(task.disposable);
        }
        catch (Throwable ex)
        {
            // Any error during registration is posted as a failure and NOP is returned.
            PfCommons.post(() -> callback.onFailure(ex));
            return DownloadTaskCancelable.NOP;
        }

        // Each caller subscribes separately to the cached Completable. Only the first subscription
        // starts the work, and later ones receive the same completion or error.
        Disposable newTask = task.completable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        // onComplete
                        () -> {
                            Log.d(TAG,"[syncServer] succeeded");
                            callback.onSuccess();
                        },
                        ex -> {
                            // A SkipCallbackException is only logged; the caller gets neither
                            // onSuccess nor onFailure.
                            if (ex instanceof SkipCallbackException)
                            {
                                Log.d(TAG,"[syncServer] canceled.", ex);
                            }
                            else
                            {
                                Log.e(TAG,"[syncServer] failed.", ex);
                                // Other errors go through wrapNoNetworkExceptionIfNecessary before
                                // they reach the callback.
                                callback.onFailure(InternalErrorRetriever.wrapNoNetworkExceptionIfNecessary(ex));
                            }
                        });
        // Canceling also disposes this caller's subscription, so no callback arrives after the
        // cancel.
        task.cancelable.addDisposables(newTask);

        // The returned object is the run's shared cancelable, not one specific to this caller.
        return task.cancelable;
    }

    /**
     * A callback that informs about the result of listing tag groups and returns the list of tag groups
     */
    public interface ListGroupsCallback
    {
        /**
         * This method is called when the task succeeded and no error occurred
         *
         * @param value The list of tag groups
         */
        void onSuccess(List<TagGroup> value);

        /**
         * This method is called when the task failed and got an error
         *
         * @param error The exception of the failed task
         */
        void onFailure(Throwable error);
    }

    /**
     * A callback that informs about the result of listing guids and returns the list of guids
     */
    public interface ListGuidsCallback
    {
        /**
         * This method is called when the task succeeded and no error occurred
         *
         * @param value The list of guids
         */
        void onSuccess(List<String> value);

        /**
         * This method is called when the task failed and got an error
         *
         * @param error The exception of the failed task
         */
        void onFailure(Throwable error);
    }

    /**
     * A callback that informs about the result of listing tags and returns the list of tags
     */
    public interface ListTagsCallback
    {
        /**
         * This method is called when the task succeeded and no error occurred
         *
         * @param value The list of tags
         */
        void onSuccess(List<Tag> value);

        /**
         * This method is called when the task failed and got an error
         *
         * @param error The exception of the failed task
         */
        void onFailure(Throwable error);
    }

    /**
     * A callback that informs about the result of syncing tags asynchronously.
     */
    public interface SyncServerCallback extends EventPublisher.Subscriber
    {
        /**
         * This method is called when the task succeeded and no error occurred.
         */
        void onSuccess();

        /**
         * This method is called to inform the current progress of the task.
         *
         * @param progress A value in the inclusive range of 0.0 to 1.0 that indicates the current progress of the task.
         */
        void progress(double progress);

        /**
         * This method is called when the task failed and got an error.
         *
         * @param error The exception of the failed task.
         */
        void onFailure(Throwable error);
    }

    /**
     * A callback that informs about the result of clearing all tag data.
     */
    public interface ClearAllCallback
    {
        /**
         * This method is called when the task succeeded and no error occurred.
         */
        void onSuccess();

        /**
         * This method is called when the task failed and got an error.
         *
         * @param error The exception of the failed task.
         */
        void onFailure(Throwable error);
    }

    /**
     * A sync pass: key names the server request, tagKeywords lists the category ids whose rows the
     * pass replaces, and downloadType marks its DownloadImage rows.
     */
    enum Type
    {
        /**
         * The SKU category ids are taken from SkuListProvider once, when the enum is initialised.
         */
        SKU("sku", SkuListProvider.getCategoryIds(), DownloadImageDao.Type.TAG_SKU),
        /**
         * The look pass covers the single category "look".
         */
        LOOK("look",Collections.singletonList("look"), DownloadImageDao.Type.TAG_LOOK);
        /**
         * Passed to NetworkCacheRequest.Builder as the request key.
         */
        final String key;
        /**
         * Used for deleteByCategoryIds and the stored-id queries, and for updateMappings in the
         * SKU pass.
         */
        final List<String> tagKeywords;
        /**
         * Set on every download row this pass creates, so clearAllData can later find the rows by
         * type.
         */
        final DownloadImageDao.Type downloadType;

        Type(String key, List<String> tagKeywords, DownloadImageDao.Type downloadType)
        {
            this.key = key;
            this.tagKeywords = tagKeywords;
            this.downloadType = downloadType;
        }
    }

    /**
     * Stores one message digest per Type, in a preference store named TagHandlerPreferences.
     */
    static final class Preferences
    {
        /**
         * Created when the class is first used, and shared by every read and write below.
         */
        private static final BasicPreferences preferences = new BasicPreferences(DatabaseSharedPreferences.create("TagHandlerPreferences"));

        private Preferences()
        {
        }

        static String getMessageDigest(Type type)
        {
            Objects.requireNonNull(type);
            // Returns the stored digest for the type, or the default when none is stored yet or
            // after clear().
            return preferences.getString(type == Type.SKU ? "SKU_MESSAGE_DIGEST" : "LOOK_MESSAGE_DIGEST", "");
        }

        static void clear()
        {
            // Removes both digests at once; used only by clearAllData.
            preferences.clear();
        }

        static void setMessageDigest(Type type, String messageDigest)
        {
            Objects.requireNonNull(type);
            // Written with commit() after a successful table refresh.
            preferences.edit().putString(type == Type.SKU ? "SKU_MESSAGE_DIGEST" : "LOOK_MESSAGE_DIGEST", messageDigest).commit();
        }
    }

    /**
     * Bundles one sync run: its cancelable, its cached pipeline, the publisher that fans out
     * progress, and a disposable for PerfectLib.taskDisposables.
     */
    static class SyncingTask
    {
        final DownloadTaskCancelable cancelable;
        final Completable completable;
        final EventPublisher publisher;
        final Disposable disposable;

        SyncingTask(final DownloadTaskCancelable cancelable
                , final EventPublisher publisher
                , final Completable completable)
        {
            this.cancelable = cancelable;
            this.completable = completable;
            this.publisher = publisher;
            // Disposing this calls cancel on the run's cancelable.
            disposable = Disposables.fromAction(cancelable::cancel);
        }
    }

    /**
     * Holder class whose static field is created on first access.
     */
    private static final class Singleton
    {
        static final TagHandler instance = new TagHandler();
    }
}
