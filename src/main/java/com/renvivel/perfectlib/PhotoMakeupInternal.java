/*
 * Runs makeup try-on requests against one still photo held by a PhotoMakeup. Each public entry
 * point checks on the main thread that the instance is usable and a face is set, then builds
 * effect configurations, applies them on the frame processing thread, and delivers the bitmap to a
 * callback on the main thread. Two serial counters tag each download and apply request; a pipeline
 * that finds a newer serial throws SkipCallbackException, which the error handlers drop without
 * calling back. Applied effect ids and a half-scale bitmap are kept per face slot so the four-way
 * split view can be rebuilt and faces switched.
 */
package com.renvivel.perfectlib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.Pair;

import com.renvivel.common.PfCommons;
import com.renvivel.common.concurrent.CallingThread;
import com.renvivel.common.concurrent.NamedThreadFactory;
import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.guava.MoreFutures;
import com.renvivel.common.network.NetworkTaskManager;
import com.renvivel.common.network.ProgressCallback;
import com.renvivel.common.rx.Singles;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.MoreCollections;
import com.renvivel.perfectlib.exceptions.LookNotFoundException;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.ymk.idusage.IdUsageDao;
import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.perfectlib.internal.SkipCallbackException;
import com.renvivel.perfectlib.makeupcam.camera.ApplyEffectCtrl;
import com.renvivel.perfectlib.makeupcam.camera.LiveSettingCtrl;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.ph.clflurry.EditingEvent;
import com.renvivel.perfectlib.ph.database.mcsdk.IdRow;
import com.renvivel.perfectlib.ph.database.ymk.look.LookCategory;
import com.renvivel.perfectlib.ph.database.ymk.look.LookGuidQuery;
import com.renvivel.perfectlib.ph.database.ymk.makeup.MakeupDao;
import com.renvivel.perfectlib.ph.database.ymk.makeup.MakeupMetadata;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.look.LookList;
import com.renvivel.perfectlib.ph.unit.sku.SkuChecker;
import com.renvivel.perfectlib.ph.utility.networkcache.LookCaches;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.com.google.common.collect.Collections2;
import com.renvivel.thirdparty.com.google.common.collect.FluentIterable;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableMap;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableSet;
import com.renvivel.thirdparty.com.google.common.collect.Iterables;
import com.renvivel.thirdparty.com.google.common.util.concurrent.Futures;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFutureTask;
import com.renvivel.thirdparty.io.reactivex.Observable;
import com.renvivel.thirdparty.io.reactivex.Scheduler;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.SingleTransformer;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposable;
import com.renvivel.thirdparty.io.reactivex.functions.Consumer;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Every request funnels through the shared controllers taken from the PhotoMakeup, and every
 * subscription is added to photoMakeup.taskDisposables (or to a returned Cancelable), so releasing
 * that PhotoMakeup is what stops pending work.
 */
final class PhotoMakeupInternal {
    private static final String TAG = "PhotoMakeupInternal";

    static {
        ImmutableSet.of(BeautyMode.LIP_LINER);
    }

    /**
     * One thread means downloads run strictly one after another in submission order, so a serial
     * check made on this thread sees every request started before the download began.
     */
    private final Scheduler downloadScheduler = Schedulers.from(Executors.newSingleThreadExecutor(NamedThreadFactory.withName("PhotoMakeupInternal#downloadTaskExecutor")));
    /**
     * Incremented by each download request; pipelines capture the new value and compare it through
     * checkDownloadTaskSn, so only the latest download request gets past a check.
     */
    private final AtomicInteger downloadTaskSn = new AtomicInteger();
    /**
     * A single thread serializes configuration merging and look decoding; a request queued behind
     * an older one is checked against applyTaskSn when it finally runs, and is dropped if a newer
     * request has started meanwhile.
     */
    private final Scheduler applyScheduler = Schedulers.from(Executors.newSingleThreadExecutor(NamedThreadFactory.withName("PhotoMakeupInternal#applyTaskExecutor")));
    /**
     * Bumped by downloadAndApplyLook, downloadAndApplySkus, applyLookByGuid, applySkus,
     * applyEffectIds and switchFaceIndex; the clear and intensity methods never bump or check it,
     * so they neither cancel nor get cancelled by those requests.
     */
    private final AtomicInteger applyTaskSn = new AtomicInteger();
    private final PhotoMakeup photoMakeup;
    private final LiveSettingCtrl liveSettingCtrl;
    private final PhotoMakeup.LiveMakeupCtrl liveMakeupCtrl;
    private final ApplyEffectCtrl applyEffectCtrl;
    private final PhotoMakeup.PhotoMakeupFrameProcessingThread frameProcessingThread;
    /**
     * Only the most recent download request is kept here; each new download cancels it before
     * replacing it, and it starts as NOP so the first request has something to cancel without a
     * null check.
     */
    private Cancelable currentCancelable;
    private final MakeupCamInternal.Logger logger;
    private final Configuration.ImageSource imageSource;
    /**
     * Keys 0 to 3 are the face slots that composeSplitScreen places at left-top, right-top,
     * left-down and right-down; a concurrent map because it is written from worker threads in
     * composeSplitScreen and read on the main thread in switchFaceIndex.
     */
    private final Map<Integer, ApplyEffectIdsInfo> applyEffectIdsInfos = new ConcurrentHashMap<>();

    /**
     * Expects the PhotoMakeup to be fully built: its controllers, frame processing thread and
     * scaledBitmap are read right away, and a null scaledBitmap would fail in getWidth.
     */
    PhotoMakeupInternal(PhotoMakeup photoMakeup) {
        this.currentCancelable = DownloadTaskCancelable.NOP;
        this.imageSource = PerfectLib.configuration.imageSource;
        this.logger = new MakeupCamInternal.Logger();
        this.photoMakeup = photoMakeup;
        this.liveMakeupCtrl = photoMakeup.liveMakeupCtrl;
        this.liveSettingCtrl = this.liveMakeupCtrl.getLiveSettingCtrl();
        this.applyEffectCtrl = photoMakeup.applyEffectCtrl;
        this.frameProcessingThread = photoMakeup.frameProcessingThread;
        final Bitmap scaledSrc = photoMakeup.scaledBitmap;
        Matrix matrix = new Matrix();
        // Halves both sides, the same scale composeSplitScreen uses, so a 1000x800 source gives a
        // 500x400 default and the four defaults tile back into a 1000x800 split view.
        matrix.postScale(0.5F, 0.5F);
        final Bitmap defaultBitmap = Bitmap.createBitmap(scaledSrc, 0, 0, scaledSrc.getWidth(), scaledSrc.getHeight(), matrix, true);
        // All four slots start with empty effect lists and share one default bitmap, so switching
        // to a face that was never edited re-applies nothing and shows the plain photo.
        applyEffectIdsInfos.put(0, new ApplyEffectIdsInfo(new ArrayList<EffectId>(), new ArrayList<ReshapeEffectId>(), defaultBitmap));
        applyEffectIdsInfos.put(1, new ApplyEffectIdsInfo(new ArrayList<EffectId>(), new ArrayList<ReshapeEffectId>(), defaultBitmap));
        applyEffectIdsInfos.put(2, new ApplyEffectIdsInfo(new ArrayList<EffectId>(), new ArrayList<ReshapeEffectId>(), defaultBitmap));
        applyEffectIdsInfos.put(3, new ApplyEffectIdsInfo(new ArrayList<EffectId>(), new ArrayList<ReshapeEffectId>(), defaultBitmap));
        // PhotoMakeup calls this when the user picks another quadrant, and the returned Single
        // re-applies that face's stored effects.
        photoMakeup.on4SplitScreenIndexSwitchListener = this::switchFaceIndex;
    }

    /**
     * Positions 0 and 0 are passed to the configure-data builder, and mapping mode is always false
     * here because the settings have already been mapped by the caller.
     */
    private Single<Bitmap> applySettings(int applyTaskSN, List<VtoSetting> vtoSettings, EffectConfig effectConfig) {
        return MakeupCamInternal.buildSkuConfigureData(this.applyEffectCtrl, this.liveSettingCtrl, 0, 0, vtoSettings, effectConfig).compose(applyConfigurationsTransformer(applyTaskSN, false));
    }

    /**
     * Fun-sticker ids are split off and only the other ids reach the configure-data builder, so a
     * list holding nothing but fun stickers applies only the reshape ids.
     */
    private Single<Bitmap> applyEffects(int applyTaskSN, boolean isMappingMode, Iterable<EffectId> effectIds, Iterable<ReshapeEffectId> reshapeEffectIds) {
        Collection<EffectId> appliedEffectIds = new ArrayList<>();
        List<EffectId> funStickerEffectIds = new ArrayList<>();
        for (EffectId effectId : effectIds) {
            if (effectId.type != PerfectEffect.FUN_STICKER) {
                appliedEffectIds.add(effectId);
            } else {
                funStickerEffectIds.add(effectId);
            }
        }
        return MakeupCamInternal.buildEffectIdConfigureData(this.applyEffectCtrl, this.liveSettingCtrl, isMappingMode, appliedEffectIds, reshapeEffectIds, 0, 0).compose(applyConfigurationsTransformer(applyTaskSN, isMappingMode));
    }

    // Stores the applied state for the current face and, in 4-split-screen mode, composes the four
    // half-scaled face images into one bitmap.
    private Single<Bitmap> composeSplitScreen(Bitmap bitmap) {
        // Reads the effect ids currently applied on the controllers, so the slot records what the
        // engine actually holds rather than what was requested.
        Single<List<EffectId>> effectIdsSingle = fetchEffectIds();
        ListenableFutureTask<List<ReshapeEffectId>> reshapeEffectIdsTask = MakeupCamInternal.getReshapeEffectIdsTask(liveSettingCtrl);
        // A ListenableFutureTask completes only when run, so posting it to the GL thread here is
        // what lets the zip below finish; the defer delays subscribing to the future until the zip
        // subscribes.
        frameProcessingThread.runOnGLThread(reshapeEffectIdsTask);
        // The combiner runs after both the effect ids and the reshape ids arrive, on whichever
        // thread delivered the later of the two.
        return Single.zip(effectIdsSingle, Single.defer(() -> Singles.fromListenableFuture(reshapeEffectIdsTask, CallingThread.ANY)),
                (effectIds, reshapeEffectIds) -> {
                    Matrix matrix = new Matrix();
                    matrix.postScale(0.5F, 0.5F);
                    Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    // The face index is read when the zip completes, not when the request started,
                    // so the result is stored under whichever face is current at that moment.
                    ApplyEffectIdsInfo applyEffectIdsInfo = applyEffectIdsInfos.get(photoMakeup.currentFaceIndex);
                    if (applyEffectIdsInfo == null) {
                        throw new NullPointerException("applyEffectIdsInfo can't be null");
                    }
                    applyEffectIdsInfo.bitmap = scaledBitmap;
                    // The queues are emptied and refilled in place rather than replaced, so
                    // switchFaceIndex later re-applies exactly this set for the face.
                    applyEffectIdsInfo.effectIds.clear();
                    applyEffectIdsInfo.effectIds.addAll(effectIds);
                    applyEffectIdsInfo.reshapeEffectIds.clear();
                    applyEffectIdsInfo.reshapeEffectIds.addAll(reshapeEffectIds);
                    applyEffectIdsInfos.put(photoMakeup.currentFaceIndex, applyEffectIdsInfo);
                    Bitmap composedBitmap;
                    if (photoMakeup.enable4SplitScreen) {
                        ApplyEffectIdsInfo leftTop = applyEffectIdsInfos.get(0);
                        ApplyEffectIdsInfo rightTop = applyEffectIdsInfos.get(1);
                        ApplyEffectIdsInfo leftDown = applyEffectIdsInfos.get(2);
                        ApplyEffectIdsInfo rightDown = applyEffectIdsInfos.get(3);
                        if (leftTop == null) {
                            throw new NullPointerException("leftTop can't be null");
                        }
                        if (rightTop == null) {
                            throw new NullPointerException("rightTop can't be null");
                        }
                        if (leftDown == null) {
                            throw new NullPointerException("leftDown can't be null");
                        }
                        if (rightDown == null) {
                            throw new NullPointerException("rightDown can't be null");
                        }
                        // All slots are assumed to share the half-scale size of the same source;
                        // with 500x400 slots the canvas is 1000x800 and each image is drawn at one
                        // of four offsets.
                        int width = leftTop.bitmap.getWidth();
                        int height = leftTop.bitmap.getHeight();
                        // Shifting left by one doubles each side, giving a canvas two slots wide
                        // and two slots high.
                        composedBitmap = Bitmap.createBitmap(width << 1, height << 1, Bitmap.Config.ARGB_4444);
                        Canvas canvas = new Canvas(composedBitmap);
                        canvas.drawBitmap(leftTop.bitmap, 0.0F, 0.0F, null);
                        canvas.drawBitmap(rightTop.bitmap, width, 0.0F, null);
                        canvas.drawBitmap(leftDown.bitmap, 0.0F, height, null);
                        canvas.drawBitmap(rightDown.bitmap, width, height, null);
                    } else {
                        // Outside split mode the full-size bitmap is returned unchanged, though
                        // the slot still stores the half-scale copy made above.
                        composedBitmap = bitmap;
                    }
                    return composedBitmap;
                });
    }

    /**
     * Returns state errors as Single.error because the caller subscribes to the result; the face
     * index is set before applying so composeSplitScreen stores the result under the new slot.
     */
    private Single<Bitmap> switchFaceIndex(int currentFaceIndex) {
        try {
            validateState();
        } catch (Throwable throwable) {
            return Single.error(throwable);
        }
        photoMakeup.currentFaceIndex = currentFaceIndex;
        ApplyEffectIdsInfo applyEffectIdsInfo = applyEffectIdsInfos.get(currentFaceIndex);
        if (applyEffectIdsInfo == null) {
            throw new NullPointerException("applyEffectIdsInfo can't be null");
        }
        // Bumping the apply serial drops any apply still in flight for the previously selected
        // face.
        int applyTaskSN = applyTaskSn.incrementAndGet();
        Single<Bitmap> single;
        if (PerfectLib.configuration.isMappingMode) {
            // In mapping mode each stored id is mapped again unless its beauty mode is in
            // UNMAPPED_BEAUTY_MODES; flatMapSingle gathers the mapped ids in completion order, so
            // the list may not match the stored order.
            single = Observable.fromIterable(applyEffectIdsInfo.effectIds).subscribeOn(Schedulers.io()).flatMapSingle(effectId -> {
                if (ApplyEffectUtility.UNMAPPED_BEAUTY_MODES.contains(effectId.type.beautyMode)) {
                    return Single.just(effectId);
                }
                return ProductMappingUtility.queryMapping(effectId.productGuid, effectId.skuItemGuid)
                        .map(idRow -> EffectId.toBuilder(effectId).setProductGuid(idRow.getProductGuid()).setSkuItemGuid(idRow.getSkuGuid()).build());
            }).toList().flatMap(mappedEffectIds -> applyEffects(applyTaskSN, true, mappedEffectIds, applyEffectIdsInfo.reshapeEffectIds));
        } else {
            // Deferred so the stored queues are read on the io thread at subscription time, not
            // when this method returns.
            single = Single.defer(() -> applyEffects(applyTaskSN, true, applyEffectIdsInfo.effectIds, applyEffectIdsInfo.reshapeEffectIds))
                    .subscribeOn(Schedulers.io());
        }
        return single.flatMap(this::composeSplitScreen);
    }

    /**
     * Takes a downloaded or cached look, decodes it into a configuration on the decode future,
     * applies it on the frame processing thread and returns the bitmap; the cached effects from
     * the result are parked in the reference so the success step can log them.
     */
    private SingleTransformer<YMKPrimitiveData.Look, Bitmap> applyLookTransformer(int applyTaskSN, String lookGuid) {
        AtomicReference cachedEffectsReference = new AtomicReference<>();
        return single -> single.flatMap(look -> {
            // Runs before decoding, so a look superseded while it was downloading or queued is
            // dropped without touching the controllers.
            checkApplyTaskSn(applyTaskSN);
            Log.d(TAG, "[applyLookTransform] Start apply. lookGuid=" + lookGuid);
            ListenableFuture<ApplyEffectCtrl.ConfigurationWrapper> future = MakeupCamInternal.decodeLook(applyEffectCtrl, liveSettingCtrl, look, 0, 0);
            PhotoMakeup.PhotoMakeupFrameProcessingThread processingThread = frameProcessingThread;
            // transformAsync starts the apply only after decoding succeeds; a decode failure skips
            // the apply and fails the Single.
            return Singles.fromListenableFuture(Futures.transformAsync(future,
                    configuration -> processingThread.applyConfiguration(configuration), CallingThread.ANY), CallingThread.ANY);
        }).observeOn(Schedulers.io()).map(result -> {
            cachedEffectsReference.set(result.getConfiguration().getLook().getCachedEffects());
            return result.getBitmap();
        }).doOnSuccess(bitmap -> {
            // Records the look as used only after it applied, with the current wall-clock time in
            // milliseconds.
            IdUsageDao.updateTimestamp(YMKDatabase.getWritableDatabase(), lookGuid, System.currentTimeMillis());
            logger.logLook(lookGuid, liveSettingCtrl, (List) cachedEffectsReference.get());
        });
    }

    /**
     * Merges configure data against every photo effect, then hops to the single apply thread and
     * checks the serial there, after any earlier queued work, so stale requests are skipped before
     * reaching the engine.
     */
    private SingleTransformer<List<MakeupCamInternal.ConfigureData>, Bitmap> applyConfigurationsTransformer(int applyTaskSN, boolean isMappingMode) {
        return single -> single.map(configureData -> MakeupCamInternal.mergeConfigureData(ApplyEffectCtrl.ALL_PHOTO_EFFECTS, applyEffectCtrl, configureData, isMappingMode))
                .observeOn(applyScheduler).compose(mergedSingle -> mergedSingle.flatMap(data -> {
                    checkApplyTaskSn(applyTaskSN);
                    return Singles.fromListenableFuture(frameProcessingThread.applyConfiguration(data.configurationWrapper), CallingThread.ANY)
                            .observeOn(Schedulers.io())
                            .flatMap(result -> Single.just(data).compose(MakeupCamInternal.loggingTransformer(logger, liveSettingCtrl))
                                    .map(configuration -> result.getBitmap()));
                }));
    }

    /**
     * Throws IllegalStateException on wrong state; the face checks apply only when face tracking
     * models exist, so without models a photo with no detected face still passes.
     */
    private void validateState() {
        Threads.assertMainThread();
        photoMakeup.assertNotReleased();
        boolean isFaceDetected = photoMakeup.isFaceDetected;
        // A non-null selectedFace is what counts as a face having been set; the detection flag
        // alone is not enough.
        boolean hasSetFace = false;
        if (photoMakeup.selectedFace != null) {
            hasSetFace = true;
        }
        Log.d(TAG, "[validateState] hasFaceTrackingModels=" + photoMakeup.hasFaceTrackingModels + ", isFaceDetected=" + isFaceDetected + ", hasSetFace=" + hasSetFace);
        if (photoMakeup.hasFaceTrackingModels) {
            if (!isFaceDetected) {
                throw new IllegalStateException("Must call PhotoMakeup#detectFace first.");
            }
            if (!hasSetFace) {
                throw new IllegalStateException("Must call PhotoMakeup#setFace() first.");
            }
        }
    }

    /**
     * Throws SkipCallbackException on mismatch, which the error handlers treat as a silent
     * cancellation; for example a pipeline tagged 3 fails once a newer request has moved the
     * counter to 4.
     */
    private void checkDownloadTaskSn(int expectedSn) {
        int currentSn = this.downloadTaskSn.get();
        if (currentSn != expectedSn) {
            throw new SkipCallbackException("currentDownloadTaskSN(" + currentSn + ") != expectedDownloadTaskSN(" + expectedSn + ")");
        }
    }

    /**
     * Splits settings into direct SKUs, downloaded together in one batch call, and other settings,
     * downloaded one by one; after both groups finish it applies the collected settings, composes
     * the split view and calls back on the main thread.
     */
    private void downloadAndApplySkusInternal(int downloadTaskSN, int applyTaskSN, List<VtoSetting> vtoSettings, EffectConfig effectConfig, DownloadCacheStrategy cacheStrategy, VtoApplier.ApplyCallback callback, DownloadTaskCancelable cancelable, boolean isShadeId, ProgressCallback progressCallback) {
        Log.d(TAG, "[downloadAndApplySkusInternal] Start download. vtoSettings=" + Iterables.toString(vtoSettings));
        // Filled as each setting passes its download stage and read only after the outer toList
        // completes, so applySettings sees every setting from both groups.
        List<VtoSetting> appliedSettings = Collections.synchronizedList(new ArrayList<>());
        Disposable disposable = Observable.fromIterable(vtoSettings)
                .groupBy(vtoSetting -> SkuChecker.isDirectSku(vtoSetting.skuInfo))
                .flatMapSingle(observable -> {
                    checkDownloadTaskSn(downloadTaskSN);
                    if (observable.getKey()) {
                        return observable.map(vtoSetting -> {
                            appliedSettings.add(vtoSetting);
                            return vtoSetting.skuInfo;
                        }).toList().observeOn(downloadScheduler).map(skuInfos -> {
                            checkDownloadTaskSn(downloadTaskSN);
                            // Blocks the download thread until the batch finishes; the cancelable
                            // is passed through so cancelling the request can end the wait with an
                            // error.
                            return MoreFutures.getUninterruptibly(ApplyEffectUtility.downloadSkus(skuInfos, cacheStrategy, imageSource, cancelable, NetworkTaskManager.TaskPriority.NORMAL, false).toFuture());
                        });
                    }
                    // Carries the current setting from the download step to the step after it;
                    // this holds because both maps run one item at a time on the single download
                    // thread.
                    AtomicReference<VtoSetting> vtoSettingReference = new AtomicReference<>();
                    return observable.observeOn(downloadScheduler).map(vtoSetting -> {
                        vtoSettingReference.set(vtoSetting);
                        checkDownloadTaskSn(downloadTaskSN);
                        return MoreFutures.getUninterruptibly(ApplyEffectUtility.downloadSku(vtoSetting.productGuid, cacheStrategy, imageSource, cancelable, NetworkTaskManager.TaskPriority.NORMAL, isShadeId, progressCallback).toFuture());
                    }).map(sku -> {
                        VtoSetting.Builder builder = VtoSetting.builder(vtoSettingReference.get());
                        // In shade-id mode the setting's product guid is replaced by the
                        // downloaded SKU's guid, and an empty skuGuid is filled from
                        // SkuChecker.findSkuGuid when that lookup returns a non-empty value.
                        if (isShadeId) {
                            builder.setProductGuid(sku.getSkuGuid());
                            if (TextUtils.isEmpty(vtoSettingReference.get().skuGuid)) {
                                String skuGuid = SkuChecker.findSkuGuid(vtoSettingReference.get().productGuid);
                                if (!TextUtils.isEmpty(skuGuid)) {
                                    builder.setSkuGuid(skuGuid);
                                }
                            }
                        }
                        appliedSettings.add(builder.build());
                        return sku;
                    }).toList();
                }).toList().observeOn(this.applyScheduler).flatMap(skus -> applySettings(applyTaskSN, appliedSettings, effectConfig))
                .flatMap(this::composeSplitScreen).observeOn(AndroidSchedulers.mainThread()).subscribe(bitmap -> {
                    Log.d(TAG, "[downloadAndApplySkusInternal] Sku applied.");
                    callback.onSuccess(bitmap);
                }, throwable -> {
                    // Superseded or cancelled work ends here without a callback, so the caller
                    // hears only from the newest request.
                    if (throwable instanceof SkipCallbackException) {
                        Log.d(TAG, "[downloadAndApplySkusInternal] task canceled. vtoSettings=" + Iterables.toString(vtoSettings), throwable);
                        return;
                    }
                    Log.e(TAG, "[downloadAndApplySkusInternal] onFailure. vtoSettings=" + Iterables.toString(vtoSettings), throwable);
                    callback.onFailure(throwable);
                });
        // Tracked by the PhotoMakeup so the chain is disposed with it; the caller's cancelable
        // stops the downloads themselves.
        this.photoMakeup.taskDisposables.add(disposable);
    }

    /**
     * The controller work runs on the GL thread through runOnGLThread, and mapping mode follows
     * the global configuration rather than any argument.
     */
    private Single<List<EffectId>> fetchEffectIds() {
        return MakeupCamInternal.getEffectIds(ApplyEffectCtrl.ALL_PHOTO_EFFECTS, liveSettingCtrl, liveMakeupCtrl,
                runnable -> frameProcessingThread.runOnGLThread(runnable), PerfectLib.configuration.isMappingMode);
    }

    private void checkApplyTaskSn(int expectedSn) {
        int currentSn = this.applyTaskSn.get();
        if (currentSn != expectedSn) {
            throw new SkipCallbackException("currentApplyTaskSN(" + currentSn + ") != expectedApplyTaskSN(" + expectedSn + ")");
        }
    }

    /**
     * Returns a Cancelable for the download; argument errors throw synchronously, while state
     * errors reach the callback later and return NOP.
     */
    final Cancelable downloadAndApplyLook(String lookGuid, DownloadCacheStrategy cacheStrategy, VtoApplier.DownloadAndApplyCallback downloadAndApplyCallback, VtoApplier.FunStickerActionHintCallback funStickerActionHintCallback) {
        Threads.assertMainThread();
        photoMakeup.assertNotReleased();
        if (lookGuid == null) {
            throw new NullPointerException("lookGuid can't be null");
        }
        if (cacheStrategy == null) {
            throw new NullPointerException("cacheStrategy can't be null");
        }
        if (downloadAndApplyCallback == null) {
            throw new NullPointerException("callback can't be null");
        }
        try {
            validateState();
        } catch (Throwable throwable) {
            // Posting makes the failure callback asynchronous, matching the success path, so a
            // caller never gets a callback before this method returns.
            PfCommons.post(() -> {
                Log.e(TAG, "[downloadAndApplyLook] failed", throwable);
                downloadAndApplyCallback.onFailure(throwable);
            });
            return DownloadTaskCancelable.NOP;
        }
        Log.d(TAG, "downloadAndApplyLook::lookGuid=" + lookGuid);
        Log.d(TAG, "[downloadAndApplyLookInternal] Start checking. lookGuid=" + lookGuid);
        // Both serials advance so any in-flight download or apply from an earlier request is
        // dropped at its next check.
        int downloadTaskSN = this.downloadTaskSn.incrementAndGet();
        int applyTaskSN = this.applyTaskSn.incrementAndGet();
        // The previous download is cancelled before the new cancelable is created and registered
        // with LookHandler.
        this.currentCancelable.cancel();
        DownloadTaskCancelable cancelable = new DownloadTaskCancelable("downloadAndApplyLook");
        this.currentCancelable = cancelable;
        LookHandler.setCancelable(cancelable);
        Single<Bitmap> single;
        Consumer<Bitmap> consumer;
        Consumer<Throwable> consumerThrowable;
        if (PerfectLib.configuration.isMappingMode) {
            single = Single.fromCallable(() -> {
                // Candidate guids come from the cached look list when present, otherwise from a
                // database query of makeup looks.
                LookList lookList = LookCaches.LookCache.INSTANCE.getLookList();
                MakeupMetadata makeupMetadata = MakeupDao.getMetadata(YMKDatabase.getReadableDatabase(), lookGuid);
                // A look stored under the requested guid is used directly; otherwise each
                // candidate is scanned for metadata whose mapped guid equals lookGuid, and its own
                // guid is downloaded and applied.
                if (makeupMetadata != null) {
                    return makeupMetadata;
                } else {
                    List<String> guidList = lookList != null
                            ? FluentIterable.from(lookList.getItems()).transform(item -> item.guid).toList()
                            : LookGuidQuery.queryGuids(YMKDatabase.getReadableDatabase(), LookCategory.Type.MAKEUP.key, new String[0]);
                    for (String guid : guidList) {
                        makeupMetadata = MakeupDao.getMetadata(YMKDatabase.getReadableDatabase(), guid);
                        if ((makeupMetadata != null) && (TextUtils.equals(makeupMetadata.getMappedLookGuid(), lookGuid))) {
                            return makeupMetadata;
                        }
                    }
                    // With no direct or mapped match the Single fails, and the error handler
                    // passes LookNotFoundException to onFailure.
                    throw new LookNotFoundException("No matching metadata for lookGuid=" + lookGuid);
                }
            }).subscribeOn(Schedulers.io()).flatMap(metadata -> Single.fromCallable(() -> {
                // Checked on the download thread just before the download, so a request superseded
                // during the metadata lookup never starts downloading.
                checkDownloadTaskSn(downloadTaskSN);
                return MoreFutures.getUninterruptibly(ApplyEffectUtility.downloadLook(metadata.getGuid(), cacheStrategy, imageSource,
                        downloadAndApplyCallback::downloadProgress, cancelable).toFuture());
            }).subscribeOn(downloadScheduler).observeOn(applyScheduler).compose(applyLookTransformer(applyTaskSN, metadata.getGuid())))
                    .observeOn(AndroidSchedulers.mainThread());
            consumer = bitmap -> {
                Log.d(TAG, "[downloadAndApplyLookInternal] Look applied (mapping). lookGuid=" + lookGuid);
                downloadAndApplyCallback.onSuccess(bitmap);
            };
            consumerThrowable = throwable -> {
                if (throwable instanceof SkipCallbackException) {
                    Log.d(TAG, "[downloadAndApplyLookInternal] task canceled (mapping). lookGuid=" + lookGuid, throwable);
                    return;
                }
                Log.e(TAG, "[downloadAndApplyLookInternal] onFailure (mapping). lookGuid=" + lookGuid, throwable);
                downloadAndApplyCallback.onFailure(throwable);
            };
        } else {
            // The serial is checked on the download thread, the look is downloaded, then decoded
            // and applied on the apply thread and composed for split view.
            single = Single.fromCallable(() -> {
                checkDownloadTaskSn(downloadTaskSN);
                return MoreFutures.getUninterruptibly(ApplyEffectUtility.downloadLook(lookGuid, cacheStrategy, imageSource,
                        downloadAndApplyCallback::downloadProgress, cancelable).toFuture());
            }).subscribeOn(downloadScheduler).observeOn(applyScheduler).compose(applyLookTransformer(applyTaskSN, lookGuid))
                    .flatMap(this::composeSplitScreen).observeOn(AndroidSchedulers.mainThread());
            consumer = bitmap -> {
                Log.d(TAG, "[downloadAndApplyLookInternal] Look applied. lookGuid=" + lookGuid);
                downloadAndApplyCallback.onSuccess(bitmap);
            };
            consumerThrowable = throwable -> {
                if (throwable instanceof SkipCallbackException) {
                    Log.d(TAG, "[downloadAndApplyLookInternal] task canceled. lookGuid=" + lookGuid, throwable);
                    return;
                }
                Log.e(TAG, "[downloadAndApplyLookInternal] onFailure. lookGuid=" + lookGuid, throwable);
                downloadAndApplyCallback.onFailure(throwable);
            };
        }
        // The subscription is tracked by the PhotoMakeup, while the returned cancelable lets the
        // caller stop the download.
        final Disposable disposable = single.subscribe(consumer, consumerThrowable);
        this.photoMakeup.taskDisposables.add(disposable);
        return cancelable;
    }

    /**
     * Maps or resolves the settings first, then hands the result to downloadAndApplySkusInternal,
     * which downloads, applies and calls back; argument errors throw, state errors go to the
     * callback.
     */
    final Cancelable downloadAndApplySkus(List<VtoSetting> vtoSettings, EffectConfig effectConfig, DownloadCacheStrategy cacheStrategy, VtoApplier.ApplyCallback callback, ProgressCallback progressCallback) {
        Threads.assertMainThread();
        this.photoMakeup.assertNotReleased();
        if (vtoSettings == null) {
            throw new NullPointerException("vtoSettings can't be null");
        }
        if (effectConfig == null) {
            throw new NullPointerException("effectConfig can't be null");
        }
        if (cacheStrategy == null) {
            throw new NullPointerException("cacheStrategy can't be null");
        }
        if (callback == null) {
            throw new NullPointerException("callback can't be null");
        }
        try {
            validateState();
        } catch (Throwable throwable) {
            PfCommons.post(() -> {
                Log.e(TAG, "[downloadAndApplySkus] failed", throwable);
                callback.onFailure(throwable);
            });
            return DownloadTaskCancelable.NOP;
        }
        ProgressCallback wrappedProgressCallback = ApplyEffectUtility.wrapProgressCallback(progressCallback);
        // Copied so later changes to the caller's list cannot reach the background pipelines.
        final ImmutableList<VtoSetting> copiedVtoSettings = ImmutableList.copyOf(vtoSettings);
        Log.d(TAG, "[downloadAndApplySkus] copiedVtoSettings=" + Iterables.toString(copiedVtoSettings));
        int downloadTaskSN = this.downloadTaskSn.incrementAndGet();
        int applyTaskSN = this.applyTaskSn.incrementAndGet();
        this.currentCancelable.cancel();
        DownloadTaskCancelable cancelable = new DownloadTaskCancelable("downloadAndApplySkus");
        this.currentCancelable = cancelable;
        SkuHandler.setCancelable(cancelable);
        Single<List<VtoSetting>> single;
        Consumer<List<VtoSetting>> consumerList;
        Consumer<Throwable> consumerThrowable;
        // Direct SKUs pass through unchanged; others are looked up, and a missing mapping becomes
        // a new setting whose product guid is the original skuGuid, collected for the shade-id
        // download path.
        if (PerfectLib.configuration.isMappingMode) {
            List<VtoSetting> shadeIdVtoSettings = new ArrayList<>();
            single = Observable.fromIterable(copiedVtoSettings).subscribeOn(Schedulers.io()).flatMapSingle(vtoSetting -> {
                if (SkuChecker.isDirectSku(vtoSetting.skuInfo)) {
                    return Single.just(vtoSetting);
                }
                return ProductMappingUtility.queryMappingOrEmpty(vtoSetting.productGuid, vtoSetting.skuGuid).map(idRow -> {
                    // Compared by identity against the EMPTY row that queryMappingOrEmpty returns
                    // for a missing mapping.
                    if (IdRow.EMPTY == idRow) {
                        VtoSetting newSetting = VtoSetting.builder().setProductGuid(vtoSetting.skuGuid).build();
                        shadeIdVtoSettings.add(newSetting);
                        return newSetting;
                    }
                    return VtoSetting.builder(vtoSetting).setProductGuid(idRow.getProductGuid()).setSkuGuid(idRow.getSkuGuid()).build();
                });
            }).toList();
            consumerList = mappedVtoSettings -> {
                Log.d(TAG, "[downloadAndApplySkus] vtoSettings are mapped. mappedVtoSettings=" + Iterables.toString(mappedVtoSettings));
                List<VtoSetting> existingMapping = new ArrayList<>(mappedVtoSettings);
                // removeAll relies on VtoSetting equality to separate settings that found a
                // mapping from the shade-id ones.
                existingMapping.removeAll(shadeIdVtoSettings);
                if (!MoreCollections.isEmpty(existingMapping)) {
                    Log.d(TAG, "[downloadAndApplySkus] existingMapping = " + Iterables.toString(existingMapping));
                    // The two groups run as separate downloads sharing the same serials,
                    // cancelable and callback, so each group reports its own result through the
                    // callback.
                    downloadAndApplySkusInternal(downloadTaskSN, applyTaskSN, existingMapping, effectConfig, cacheStrategy, callback, cancelable, false, wrappedProgressCallback);
                }
                if (!MoreCollections.isEmpty(shadeIdVtoSettings)) {
                    Log.d(TAG, "[downloadAndApplySkus] shadeIdVtoSettings = " + Iterables.toString(shadeIdVtoSettings));
                    downloadAndApplySkusInternal(downloadTaskSN, applyTaskSN, shadeIdVtoSettings, effectConfig, cacheStrategy, callback, cancelable, true, wrappedProgressCallback);
                }
            };
            consumerThrowable = throwable -> {
                Log.e(TAG, "[downloadAndApplySkus] mapping SKUs failed. vtoSettings=" + Iterables.toString(copiedVtoSettings), throwable);
                // Posted so the failure reaches the callback asynchronously on the handler
                // PfCommons uses.
                PfCommons.post(() -> callback.onFailure(throwable));
            };
        } else {
            single = ApplyEffectUtility.findProductGuids(copiedVtoSettings, true);
            consumerList = mappedVtoSettings -> {
                Log.d(TAG, "[downloadAndApplySkus] product GUIDs are found. mappedVtoSettings=" + Iterables.toString(mappedVtoSettings));
                downloadAndApplySkusInternal(downloadTaskSN, applyTaskSN, mappedVtoSettings, effectConfig, cacheStrategy, callback, cancelable, false, wrappedProgressCallback);
            };
            consumerThrowable = throwable -> {
                Log.e(TAG, "[downloadAndApplySkus] find product GUIDs failed. copiedVtoSettings=" + Iterables.toString(copiedVtoSettings), throwable);
                PfCommons.post(() -> callback.onFailure(throwable));
            };
        }
        // This subscription is attached to the cancelable instead of taskDisposables, so
        // cancelling also stops the mapping or guid lookup stage.
        cancelable.addDisposables(Collections.singletonList(single.subscribe(consumerList, consumerThrowable)));
        return cancelable;
    }

    /**
     * Clears one effect without touching the apply serial; fun stickers are filtered out, so
     * clearing FUN_STICKER sends an empty list to buildClearConfiguration.
     */
    final void clearEffects(PerfectEffect perfectEffect, VtoApplier.ApplyCallback callback, VtoApplier.FunStickerActionHintCallback funStickerActionHintCallback) {
        List<PerfectEffect> requestedEffects = Collections.singletonList(perfectEffect);
        Threads.assertMainThread();
        this.photoMakeup.assertNotReleased();
        if (requestedEffects == null) {
            throw new NullPointerException("perfectEffects can't be null");
        }
        if (callback == null) {
            throw new NullPointerException("callback can't be null");
        }
        try {
            validateState();
        } catch (Throwable throwable) {
            PfCommons.post(() -> {
                Log.e(TAG, "[clearEffects] failed", throwable);
                callback.onFailure(throwable);
            });
            return;
        }
        Log.d(TAG, "[clearEffects] perfectEffects=" + requestedEffects);
        final List<PerfectEffect> perfectEffects = FluentIterable.from(requestedEffects).filter(effect -> PerfectEffect.FUN_STICKER != effect).toList();
        // Deferred so the clear configuration is built on the io thread at subscription; the
        // result is composed into the split view before reaching the main thread.
        Disposable disposable = Single.defer(() -> Singles.fromListenableFuture(frameProcessingThread.applyConfiguration(MakeupCamInternal.buildClearConfiguration(applyEffectCtrl, liveSettingCtrl, perfectEffects)), CallingThread.ANY))
                .flatMap(result -> composeSplitScreen(result.getBitmap()))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(bitmap -> {
                    Log.d(TAG, "[clearEffects] success");
                    callback.onSuccess(bitmap);
                }, throwable -> {
                    Log.e(TAG, "[clearEffects] failed", throwable);
                    callback.onFailure(throwable);
                });
        this.photoMakeup.taskDisposables.add(disposable);
    }

    /**
     * Resets the logger and applies an invalid configuration for every photo effect, which removes
     * all effects including reshape and skin smoothing.
     */
    final void clearAllEffects(VtoApplier.ApplyCallback callback) {
        Threads.assertMainThread();
        this.photoMakeup.assertNotReleased();
        if (callback == null) {
            throw new NullPointerException("callback can't be null");
        }
        try {
            validateState();
        } catch (Throwable throwable) {
            PfCommons.post(() -> {
                Log.e(TAG, "[clearAllEffects] failed", throwable);
                callback.onFailure(throwable);
            });
            return;
        }
        Log.d(TAG, "[clearAllEffects] start");
        Disposable disposable = Single.defer(() -> {
            logger.reset();
            List<ApplyEffectCtrl.Configuration> configurations = new ArrayList<>();
            for (BeautyMode beautyMode : ApplyEffectCtrl.ALL_PHOTO_EFFECTS) {
                configurations.add(applyEffectCtrl.buildInvalidConfiguration(beautyMode));
            }
            return Singles.fromListenableFuture(frameProcessingThread.applyConfiguration(new ApplyEffectCtrl.ConfigurationWrapper(configurations)), CallingThread.ANY);
        }).flatMap(result -> composeSplitScreen(result.getBitmap()))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(bitmap -> {
                    Log.d(TAG, "[clearAllEffects] success");
                    callback.onSuccess(bitmap);
                }, throwable -> {
                    Log.e(TAG, "[clearAllEffects] failed", throwable);
                    callback.onFailure(throwable);
                });
        this.photoMakeup.taskDisposables.add(disposable);
    }

    /**
     * Reports the effect ids currently applied, read from the controllers on the GL thread and
     * delivered on the main thread.
     */
    final void getEffectIds(VtoApplier.EffectIdCallback effectIdCallback) {
        Threads.assertMainThread();
        this.photoMakeup.assertNotReleased();
        if (effectIdCallback == null) {
            throw new NullPointerException("effectIdCallback can't be null");
        }
        try {
            validateState();
        } catch (Throwable throwable) {
            PfCommons.post(() -> {
                Log.e(TAG, "[getEffectIds] failed", throwable);
                effectIdCallback.onFailure(throwable);
            });
            return;
        }
        Log.d(TAG, "[getEffectIds] start");
        Disposable disposable = fetchEffectIds().subscribeOn(Schedulers.io()).observeOn(
                AndroidSchedulers.mainThread()
        ).subscribe(
                effectIds -> {
                    Log.d(TAG, "[getEffectIds] success");
                    effectIdCallback.onSuccess(effectIds);
                }, throwable -> {
                    Log.e(TAG, "[getEffectIds] failed", throwable);
                    effectIdCallback.onFailure(throwable);
                }
        );
        this.photoMakeup.taskDisposables.add(disposable);
    }

    /**
     * Intensities are read by a task posted to the GL thread; the map arrives as the future's
     * result and is delivered on the main thread.
     */
    final void getIntensities(VtoApplier.IntensitiesCallback intensitiesCallback) {
        Threads.assertMainThread();
        this.photoMakeup.assertNotReleased();
        if (intensitiesCallback == null) {
            throw new NullPointerException("intensitiesCallback can't be null");
        }
        try {
            validateState();
        } catch (Throwable throwable) {
            PfCommons.post(() -> {
                Log.e(TAG, "[getIntensities] failed", throwable);
                intensitiesCallback.onFailure(throwable);
            });
            return;
        }
        Log.d(TAG, "[getIntensities] start");
        final ListenableFutureTask<Map<PerfectEffect, int[]>> intensitiesTask = MakeupCamInternal.getIntensitiesTask(this.liveMakeupCtrl, this.liveSettingCtrl);
        frameProcessingThread.runOnGLThread(intensitiesTask);
        Disposable disposable = Singles.fromListenableFuture(intensitiesTask, CallingThread.ANY).observeOn(AndroidSchedulers.mainThread()).subscribe(intensities -> {
            Log.d(TAG, "[getIntensities] complete");
            intensitiesCallback.onSuccess(intensities);
        }, throwable -> {
            if (throwable instanceof SkipCallbackException) {
                Log.d(TAG, "[getIntensities] task canceled.", throwable);
                return;
            }
            Log.e(TAG, "[getIntensities] failed", throwable);
            intensitiesCallback.onFailure(throwable);
        });
        this.photoMakeup.taskDisposables.add(disposable);
    }

    /**
     * The Pair holds the Runnable that computes the ids and the future it completes; the Runnable
     * is posted only when the Single is subscribed.
     */
    final void getProductIds(VtoApplier.ProductIdCallback productIdCallback) {
        Threads.assertMainThread();
        this.photoMakeup.assertNotReleased();
        if (productIdCallback == null) {
            throw new NullPointerException("productIdCallback can't be null");
        }
        try {
            validateState();
        } catch (Throwable throwable) {
            PfCommons.post(() -> {
                Log.e(TAG, "[getProductIds] failed", throwable);
                productIdCallback.onFailure(throwable);
            });
            return;
        }
        Log.d(TAG, "[getProductIds] start");
        Pair pair = MakeupCamInternal.getProductIdsTask(ApplyEffectCtrl.ALL_PHOTO_EFFECTS, liveSettingCtrl, PerfectLib.configuration.isMappingMode);
        final Runnable runnable = (Runnable) pair.first;
        final ListenableFuture<?> future = (ListenableFuture) pair.second;
        Disposable disposable = Single.defer(() -> {
            frameProcessingThread.runOnGLThread(runnable);
            return Singles.fromListenableFuture(future, CallingThread.ANY);
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(productIds -> {
            Log.d(TAG, "[getProductIds] success");
            productIdCallback.onSuccess((List) productIds);
        }, throwable -> {
            if (throwable instanceof SkipCallbackException) {
                Log.d(TAG, "[getProductIds] task canceled.", throwable);
                return;
            }
            Log.e(TAG, "[getProductIds] failed", throwable);
            productIdCallback.onFailure(throwable);
        });
        this.photoMakeup.taskDisposables.add(disposable);
    }

    /**
     * Unlike the other getters, this one does not call validateState, so it reports reshape ids
     * without requiring a detected or selected face.
     */
    final void getReshapeEffectIds(VtoApplier.ReshapeEffectIdCallback reshapeEffectIdCallback) {
        Threads.assertMainThread();
        photoMakeup.assertNotReleased();
        if (reshapeEffectIdCallback == null) {
            throw new NullPointerException("reshapeEffectIdCallback can't be null");
        }
        Log.d(TAG, "[getReshapeEffectIds] start");
        final ListenableFutureTask<List<ReshapeEffectId>> reshapeEffectsTask = MakeupCamInternal.getReshapeEffectIdsTask(liveSettingCtrl);
        frameProcessingThread.runOnGLThread(reshapeEffectsTask);
        Disposable disposable = Single.defer(() -> Singles.fromListenableFuture(reshapeEffectsTask, CallingThread.ANY))
                .observeOn(AndroidSchedulers.mainThread()).subscribe(reshapeEffectIds -> {
                    Log.d(TAG, "[getReshapeEffectIds] complete");
                    reshapeEffectIdCallback.onSuccess(reshapeEffectIds);
                }, throwable -> {
                    if (throwable instanceof SkipCallbackException) {
                        Log.d(TAG, "[getReshapeEffectIds] task canceled.", throwable);
                        return;
                    }
                    Log.e(TAG, "[getReshapeEffectIds] failed", throwable);
                    reshapeEffectIdCallback.onFailure(throwable);
                });
        photoMakeup.taskDisposables.add(disposable);
    }

    /**
     * Reads reshape intensities on the GL thread and delivers them on the main thread.
     */
    final void getReshapeIntensities(VtoApplier.ReshapeIntensitiesCallback reshapeIntensitiesCallback) {
        Threads.assertMainThread();
        photoMakeup.assertNotReleased();
        if (reshapeIntensitiesCallback == null) {
            throw new NullPointerException("reshapeIntensitiesCallback can't be null");
        }
        try {
            validateState();
        } catch (Throwable e) {
            PfCommons.post(() -> {
                Log.e(TAG, "[getReshapeIntensities] failed", e);
                reshapeIntensitiesCallback.onFailure(e);
            });
            return;
        }
        Log.d(TAG, "[getReshapeIntensities] start");
        final ListenableFutureTask<Map<ReshapeEffect, Integer>> reshapeIntensitiesTask = ListenableFutureTask.create(() -> {
            ImmutableMap.Builder<ReshapeEffect, Integer> builder = ImmutableMap.builder();
            for (ReshapeEffect reshapeEffect : ReshapeEffect.values()) {
                BeautyMode beautyMode = reshapeEffect.beautyMode;
                // Only enabled reshape modes are reported, each intensity passed through
                // getValidIntensity, so disabled modes are absent from the map rather than
                // reported as zero.
                if (liveSettingCtrl.isEnabled(beautyMode)) {
                    int intensity = reshapeEffect.getValidIntensity(liveSettingCtrl.getReshapeIntensity(beautyMode));
                    builder.put(reshapeEffect, intensity);
                }
            }
            return builder.build();
        });
        frameProcessingThread.runOnGLThread(reshapeIntensitiesTask);
        Disposable disposable = Single.defer(() -> Singles.fromListenableFuture(reshapeIntensitiesTask, CallingThread.ANY))
                .observeOn(AndroidSchedulers.mainThread()).subscribe(map -> {
                    Log.d(TAG, "[getReshapeIntensities] complete");
                    reshapeIntensitiesCallback.onSuccess(map);
                }, throwable -> {
                    if (throwable instanceof SkipCallbackException) {
                        Log.d(TAG, "[getReshapeIntensities] task canceled.", throwable);
                        return;
                    }
                    Log.e(TAG, "[getReshapeIntensities] failed", throwable);
                    reshapeIntensitiesCallback.onFailure(throwable);
                });
        photoMakeup.taskDisposables.add(disposable);
    }

    /**
     * Applies a look that is already available locally, with no download; it bumps the apply
     * serial but not the download serial, so a running download is not cancelled.
     */
    final void applyLookByGuid(String lookGuid, VtoApplier.DownloadAndApplyCallback downloadAndApplyCallback, VtoApplier.FunStickerActionHintCallback funStickerActionHintCallback) {
        Threads.assertMainThread();
        this.photoMakeup.assertNotReleased();
        if (lookGuid == null) {
            throw new NullPointerException("lookGuid can't be null");
        }
        if (downloadAndApplyCallback == null) {
            throw new NullPointerException("callback can't be null");
        }
        try {
            validateState();
        } catch (Throwable e) {
            PfCommons.post(() -> {
                Log.e(TAG, "[applyLookGuid] failed", e);
                downloadAndApplyCallback.onFailure(e);
            });
            return;
        }
        Log.d(TAG, "applyLookGuid::lookGuid=" + lookGuid);
        Log.d(TAG, "[applyLookByGuid] Start apply. lookGuid=" + lookGuid);
        final int applyTaskSN = this.applyTaskSn.incrementAndGet();
        Disposable disposable;
        if (PerfectLib.configuration.isMappingMode) {
            disposable = Single.fromCallable(() -> {
                // Mapping mode resolves lookGuid only through the candidates' mapped guids, with
                // no direct metadata lookup first as downloadAndApplyLook does.
                LookList lookList = LookCaches.LookCache.INSTANCE.getLookList();
                List<String> guidList = lookList != null
                        ? FluentIterable.from(lookList.getItems()).transform(item -> item.guid).toList()
                        : LookGuidQuery.queryGuids(YMKDatabase.getReadableDatabase(), LookCategory.Type.MAKEUP.key, new String[0]);
                MakeupMetadata makeupMetadata = null;
                for (String guid : guidList) {
                    MakeupMetadata candidate = MakeupDao.getMetadata(YMKDatabase.getReadableDatabase(), guid);
                    if ((candidate != null) && (TextUtils.equals(candidate.getMappedLookGuid(), lookGuid))) {
                        makeupMetadata = candidate;
                        break;
                    }
                }
                if (makeupMetadata == null) {
                    throw new LookNotFoundException("Can't find metadata for lookGuid=" + lookGuid);
                }
                return makeupMetadata;
            }).subscribeOn(Schedulers.io()).flatMap(metadata -> {
                Optional<YMKPrimitiveData.Look> validLook = ApplyEffectUtility.getValidLook(metadata.getGuid());
                if (!validLook.isPresent()) {
                    throw new LookNotFoundException("Can't find look=" + lookGuid);
                }
                // In this branch the look transformer runs without a hop to the apply thread and
                // without composeSplitScreen.
                return Single.just(validLook.get()).compose(applyLookTransformer(applyTaskSN, metadata.getGuid()));
            }).observeOn(AndroidSchedulers.mainThread()).subscribe(bitmap -> {
                Log.d(TAG, "[applyLookByGuid] Look applied (mapping). lookGuid=" + lookGuid);
                downloadAndApplyCallback.onSuccess(bitmap);
            }, throwable -> {
                if (throwable instanceof SkipCallbackException) {
                    Log.d(TAG, "[applyLookByGuid] task canceled (mapping). lookGuid=" + lookGuid, throwable);
                    return;
                }
                Log.e(TAG, "[applyLookByGuid] onFailure (mapping). lookGuid=" + lookGuid, throwable);
                downloadAndApplyCallback.onFailure(throwable);
            });
            this.photoMakeup.taskDisposables.add(disposable);
            return;
        }
        // getValidLook returns an absent Optional when the look is not usable, which becomes
        // LookNotFoundException and reaches onFailure.
        disposable = Single.fromCallable(() -> {
            Optional<YMKPrimitiveData.Look> validLook = ApplyEffectUtility.getValidLook(lookGuid);
            if (!validLook.isPresent()) {
                throw new LookNotFoundException("Can't find look=" + lookGuid);
            }
            return validLook.get();
        }).subscribeOn(Schedulers.io()).observeOn(this.applyScheduler).compose(applyLookTransformer(applyTaskSN, lookGuid)).flatMap(this::composeSplitScreen)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(bitmap -> {
                    Log.d(TAG, "[applyLookByGuid] Look applied. lookGuid=" + lookGuid);
                    downloadAndApplyCallback.onSuccess(bitmap);
                }, throwable -> {
                    if (throwable instanceof SkipCallbackException) {
                        Log.d(TAG, "[applyLookByGuid] task canceled. lookGuid=" + lookGuid, throwable);
                        return;
                    }
                    Log.e(TAG, "[applyLookByGuid] onFailure. lookGuid=" + lookGuid, throwable);
                    downloadAndApplyCallback.onFailure(throwable);
                });
        this.photoMakeup.taskDisposables.add(disposable);
    }

    /**
     * Applies settings whose SKUs are expected to be present already; mapping mode maps each
     * non-direct setting, and otherwise product guids are resolved with the false flag before
     * applying.
     */
    final void applySkus(List<VtoSetting> vtoSettings, EffectConfig effectConfig, VtoApplier.ApplyCallback callback) {
        Threads.assertMainThread();
        photoMakeup.assertNotReleased();
        if (vtoSettings == null) {
            throw new NullPointerException("vtoSettings can't be null");
        }
        if (effectConfig == null) {
            throw new NullPointerException("effectConfig can't be null");
        }
        if (callback == null) {
            throw new NullPointerException("callback can't be null");
        }
        try {
            validateState();
        } catch (Throwable e) {
            PfCommons.post(() -> {
                Log.e(TAG, "[applySkus] failed", e);
                callback.onFailure(e);
            });
            return;
        }
        final ImmutableList<VtoSetting> copiedVtoSettings = ImmutableList.copyOf(vtoSettings);
        Log.d(TAG, "[applySkus] copiedVtoSettings=" + Iterables.toString(copiedVtoSettings));
        final int applyTaskSN = applyTaskSn.incrementAndGet();
        Single<Bitmap> bitmapSingle;
        if (PerfectLib.configuration.isMappingMode) {
            bitmapSingle = Observable.fromIterable(copiedVtoSettings).subscribeOn(Schedulers.io()).flatMapSingle(
                    vtoSetting -> {
                        if (SkuChecker.isDirectSku(vtoSetting.skuInfo)) {
                            return Single.just(vtoSetting);
                        }
                        // queryMapping is used here, not queryMappingOrEmpty, so there is no
                        // shade-id fallback for a setting without a mapping.
                        return ProductMappingUtility.queryMapping(vtoSetting.productGuid, vtoSetting.skuGuid).map(
                                idRow -> VtoSetting
                                        .builder(vtoSetting)
                                        .setProductGuid(idRow.getProductGuid())
                                        .setSkuGuid(idRow.getSkuGuid())
                                        .build());
                    }
            ).toList().flatMap(
                    mappedVtoSettings -> applySettings(applyTaskSN, mappedVtoSettings, effectConfig)
            );
        } else {
            bitmapSingle = ApplyEffectUtility
                    .findProductGuids(copiedVtoSettings, false)
                    .flatMap(
                            mappedVtoSettings -> applySettings(applyTaskSN, mappedVtoSettings, effectConfig)
                    );
        }
        Disposable disposable =
                bitmapSingle
                        .flatMap(this::composeSplitScreen)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                bitmap -> {
                                    Log.d(TAG, "[applySkus] succeed.");
                                    callback.onSuccess(bitmap);
                                }, throwable -> {
                                    if (throwable instanceof SkipCallbackException) {
                                        Log.d(TAG, "[applySkus] task canceled.", throwable);
                                        return;
                                    }
                                    Log.e(TAG, "[applySkus] failed.", throwable);
                                    callback.onFailure(throwable);
                                }
                        );
        this.photoMakeup.taskDisposables.add(disposable);
    }

    /**
     * The isMappingMode argument is forwarded to applyEffects, while the global configuration
     * decides whether the ids are mapped first.
     */
    final void applyEffectIds(List<EffectId> effectIds, List<ReshapeEffectId> reshapeEffectIds, boolean isMappingMode, VtoApplier.ApplyCallback callback, VtoApplier.FunStickerActionHintCallback funStickerActionHintCallback) {
        Threads.assertMainThread();
        this.photoMakeup.assertNotReleased();
        if (effectIds == null) {
            throw new NullPointerException("effectIds can't be null");
        }
        if (reshapeEffectIds == null) {
            throw new NullPointerException("reshapeEffectIds can't be null");
        }
        if (callback == null) {
            throw new NullPointerException("callback can't be null");
        }
        try {
            validateState();
        } catch (Throwable throwable) {
            PfCommons.post(() -> {
                Log.e(TAG, "[applyEffectIds] failed", throwable);
                callback.onFailure(throwable);
            });
            return;
        }
        Log.d(TAG, "[applyEffectIds] start");
        Log.d(TAG, "EffectIDs = " + effectIds);
        final int applyTaskSN = this.applyTaskSn.incrementAndGet();
        Disposable disposable;
        if (PerfectLib.configuration.isMappingMode) {
            // Ids whose beauty mode needs no mapping pass through; others are mapped to their
            // product and SKU guids before being applied.
            disposable = Observable.fromIterable(effectIds).subscribeOn(Schedulers.io()).flatMapSingle(effectId -> {
                if (ApplyEffectUtility.UNMAPPED_BEAUTY_MODES.contains(effectId.type.beautyMode)) {
                    return Single.just(effectId);
                }
                return ProductMappingUtility.queryMapping(effectId.productGuid, effectId.skuItemGuid)
                        .map(idRow -> EffectId.toBuilder(effectId).setProductGuid(idRow.getProductGuid()).setSkuItemGuid(idRow.getSkuGuid()).build());
            }).toList().flatMap(mappedEffectIds -> applyEffects(applyTaskSN, isMappingMode, mappedEffectIds, reshapeEffectIds))
                    .flatMap(this::composeSplitScreen).observeOn(AndroidSchedulers.mainThread()).subscribe(bitmap -> {
                        Log.d(TAG, "[applyEffectIds] success");
                        callback.onSuccess(bitmap);
                    }, throwable -> {
                        if (throwable instanceof SkipCallbackException) {
                            Log.d(TAG, "[applyEffectIds] task canceled.", throwable);
                            return;
                        }
                        Log.e(TAG, "[applyEffectIds] failed", throwable);
                        callback.onFailure(throwable);
                    });
            this.photoMakeup.taskDisposables.add(disposable);
            return;
        }
        // Deferred so applyEffects reads its inputs and builds configurations on the io thread at
        // subscription.
        disposable = Single.defer(() -> applyEffects(applyTaskSN, isMappingMode, effectIds, reshapeEffectIds))
                .subscribeOn(Schedulers.io()).flatMap(this::composeSplitScreen).observeOn(AndroidSchedulers.mainThread()).subscribe(bitmap -> {
                    Log.d(TAG, "[applyEffectIds] success");
                    callback.onSuccess(bitmap);
                }, throwable -> {
                    if (throwable instanceof SkipCallbackException) {
                        Log.d(TAG, "[applyEffectIds] task canceled.", throwable);
                        return;
                    }
                    Log.e(TAG, "[applyEffectIds] failed", throwable);
                    callback.onFailure(throwable);
                });
        this.photoMakeup.taskDisposables.add(disposable);
    }

    /**
     * Intensity builders are created on the GL thread from the current settings, built into
     * configurations on the io thread, applied, then composed into the split view; the apply
     * serial is neither bumped nor checked.
     */
    final void setIntensities(final Map<PerfectEffect, int[]> intensities, final VtoApplier.ApplyCallback callback) {
        Threads.assertMainThread();
        this.photoMakeup.assertNotReleased();
        if (intensities == null) {
            throw new NullPointerException("intensities can't be null");
        }
        if (callback == null) {
            throw new NullPointerException("callback can't be null");
        }
        try {
            validateState();
        } catch (Throwable throwable) {
            PfCommons.post(() -> {
                Log.e(TAG, "[setIntensities] failed", throwable);
                callback.onFailure(throwable);
            });
            return;
        }
        Log.d(TAG, "[setIntensities] start. intensities=" + intensities);
        final ListenableFutureTask<List<ApplyEffectCtrl.ConfigurationBuilder>> configurationBuildersTask = ListenableFutureTask.create(
                () -> MakeupCamInternal.buildIntensityConfigurations(applyEffectCtrl, liveSettingCtrl, intensities)
        );
        frameProcessingThread.runOnGLThread(configurationBuildersTask);
        Disposable disposable = Single.defer(() -> Singles.fromListenableFuture(configurationBuildersTask, CallingThread.ANY))
                .observeOn(Schedulers.io())
                .map(configurationBuilders -> new ApplyEffectCtrl.ConfigurationWrapper(Collections2.transform(configurationBuilders,
                        builder -> builder.build())))
                .flatMap(wrapper -> Singles.fromListenableFuture(frameProcessingThread.applyConfiguration(wrapper), CallingThread.ANY))
                .flatMap(result -> composeSplitScreen(result.getBitmap())).observeOn(AndroidSchedulers.mainThread())
                .subscribe(bitmap -> {
                    Log.d(TAG, "[setIntensities] complete");
                    callback.onSuccess(bitmap);
                }, throwable -> {
                    if (throwable instanceof SkipCallbackException) {
                        Log.d(TAG, "[setIntensities] task canceled.", throwable);
                        return;
                    }
                    Log.e(TAG, "[setIntensities] failed", throwable);
                    callback.onFailure(throwable);
                });
        this.photoMakeup.taskDisposables.add(disposable);
    }

    /**
     * Clears makeup only: skin smoother and reshape modes are skipped, so face reshaping and
     * smoothing stay applied; it does not call validateState.
     */
    final void clearAllMakeupEffects(final VtoApplier.ApplyCallback callback) {
        Threads.assertMainThread();
        this.photoMakeup.assertNotReleased();
        if (callback == null) {
            throw new NullPointerException("callback can't be null");
        }
        Log.d(TAG, "clearAllMakeupEffects");
        Disposable disposable = Single.defer(() -> {
            logger.reset();
            List<ApplyEffectCtrl.Configuration> configurations = new ArrayList<>();
            for (BeautyMode beautyMode : ApplyEffectCtrl.ALL_PHOTO_EFFECTS) {
                if (beautyMode != BeautyMode.SKIN_SMOOTHER && !beautyMode.isReshape()) {
                    configurations.add(applyEffectCtrl.buildInvalidConfiguration(beautyMode));
                }
            }
            return Singles.fromListenableFuture(frameProcessingThread.applyConfiguration(new ApplyEffectCtrl.ConfigurationWrapper(configurations)), CallingThread.ANY);
        }).flatMap(result -> composeSplitScreen(result.getBitmap()))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(bitmap -> {
                    Log.d(TAG, "[clearAllMakeupEffects] success");
                    callback.onSuccess(bitmap);
                }, throwable -> {
                    Log.e(TAG, "[clearAllMakeupEffects] failed", throwable);
                    callback.onFailure(throwable);
                });
        this.photoMakeup.taskDisposables.add(disposable);
    }

    /**
     * The reshape configuration is built on the apply thread, so it is ordered after applies
     * already queued there, though it does not check the apply serial.
     */
    final void setReshapeIntensities(final Map<ReshapeEffect, Integer> reshapeIntensities, final VtoApplier.ApplyCallback callback) {
        Threads.assertMainThread();
        this.photoMakeup.assertNotReleased();
        if (reshapeIntensities == null) {
            throw new NullPointerException("intensities can't be null");
        }
        if (callback == null) {
            throw new NullPointerException("callback can't be null");
        }
        try {
            validateState();
        } catch (Throwable e) {
            PfCommons.post(() -> {
                Log.e(TAG, "[setReshapeIntensities] failed", e);
                callback.onFailure(e);
            });
            return;
        }
        Log.d(TAG, "[setReshapeIntensities] start");
        Disposable disposable = Single.fromCallable(() -> MakeupCamInternal.buildReshapeConfiguration(applyEffectCtrl, reshapeIntensities))
                .subscribeOn(this.applyScheduler)
                .flatMap(configuration -> Singles.fromListenableFuture(frameProcessingThread.applyConfiguration(configuration), CallingThread.ANY))
                .flatMap(result -> composeSplitScreen(result.getBitmap())).observeOn(AndroidSchedulers.mainThread())
                .subscribe(bitmap -> {
                    Log.d(TAG, "[setReshapeIntensities] complete");
                    // Each requested reshape effect is logged after the bitmap arrives, so a
                    // failed apply logs nothing.
                    for (ReshapeEffect reshapeEffect : reshapeIntensities.keySet()) {
                        logger.logReshape(reshapeEffect, EditingEvent.EditingSource.PHOTO_EDITING);
                    }
                    callback.onSuccess(bitmap);
                }, throwable -> {
                    if (throwable instanceof SkipCallbackException) {
                        Log.d(TAG, "[setReshapeIntensities] task canceled.", throwable);
                        return;
                    }
                    Log.e(TAG, "[setReshapeIntensities] failed", throwable);
                    callback.onFailure(throwable);
                });
        this.photoMakeup.taskDisposables.add(disposable);
    }

    /**
     * Snapshot of one face slot: the effect ids and reshape ids applied to it and its half-scale
     * bitmap, refilled by composeSplitScreen and read by switchFaceIndex.
     */
    static class ApplyEffectIdsInfo {
        /**
         * Volatile because it is replaced on worker threads and read when the split view is
         * composed on another thread.
         */
        volatile Bitmap bitmap;
        final Collection<EffectId> effectIds;
        final Collection<ReshapeEffectId> reshapeEffectIds;

        ApplyEffectIdsInfo(Collection<EffectId> effectIds, Collection<ReshapeEffectId> reshapeEffectIds, Bitmap bitmap) {
            // Copies the inputs into concurrent queues, so the lists passed in are not shared, and
            // clearing and refilling a queue on one thread does not break an iteration running on
            // another.
            this.effectIds = new ConcurrentLinkedQueue<>(effectIds);
            this.reshapeEffectIds = new ConcurrentLinkedQueue<>(reshapeEffectIds);
            this.bitmap = bitmap;
        }
    }
}
