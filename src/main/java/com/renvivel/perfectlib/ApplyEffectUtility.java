package com.renvivel.perfectlib;

import android.text.TextUtils;
import android.util.Pair;

import com.renvivel.common.PfCommons;
import com.renvivel.common.concurrent.NamedThreadFactory;
import com.renvivel.common.gson.GsonHelper;
import com.renvivel.common.network.DownloadTaskHelper;
import com.renvivel.common.network.NetworkTaskManager;
import com.renvivel.common.network.ProgressCallback;
import com.renvivel.perfectlib.exceptions.SkuNotFoundException;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.ph.database.ymk.makeup.MakeupDao;
import com.renvivel.perfectlib.ph.database.ymk.makeup.MakeupMetadata;
import com.renvivel.perfectlib.ph.database.ymk.makeup.MakeupTemplateParser;
import com.renvivel.perfectlib.ph.database.ymk.sku.Sku;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuDao;
import com.renvivel.perfectlib.ph.template.TemplateSaver;
import com.renvivel.perfectlib.ph.template.TemplateUtils;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.DownloadFolderHelper;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.NetworkTaskManagerHolder;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.perfectlib.ymk.utility.networkcache.Factory;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableSet;
import com.renvivel.thirdparty.io.reactivex.Completable;
import com.renvivel.thirdparty.io.reactivex.Observable;
import com.renvivel.thirdparty.io.reactivex.Scheduler;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposable;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposables;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

final class ApplyEffectUtility {
    /**
     * Downloads and applies run on these threads.
     */
    static final Scheduler scheduler = Schedulers.from(Executors.newFixedThreadPool(4, NamedThreadFactory.withName("ApplyEffectUtility")));

    /**
     * Effects that are no product, so mapping mode has nothing to map for them.
     */
    static final Set<BeautyMode> UNMAPPED_BEAUTY_MODES = ImmutableSet.of(BeautyMode.SKIN_SMOOTHER, BeautyMode.FACE_ART, BeautyMode.FACE_ART_LAYER_2,
            BeautyMode.BACKGROUND, BeautyMode.FACE_RESHAPE, BeautyMode.EYE_RESHAPE, BeautyMode.NOSE_RESHAPE, BeautyMode.LIP_RESHAPE);

    private ApplyEffectUtility() {
    }

    /**
     * Reports progress on the main thread; a null callback is told nothing.
     */
    static ProgressCallback wrapProgressCallback(ProgressCallback callback) {
        return progress -> {
            if (callback != null) {
                PfCommons.post(() -> callback.onProgressChange(progress));
            }
        };
    }

    /**
     * The product (SKU) in the database, downloaded first unless CACHE_FIRST finds it stored; a
     * product the server does not have fails with SkuNotFoundException. The SKU catalogue needs
     * the licence.
     */
    static Single<Sku> downloadSku(String productGuid, DownloadCacheStrategy cacheStrategy, Configuration.ImageSource imageSource,
            DownloadTaskCancelable cancelable, NetworkTaskManager.TaskPriority priority, boolean isShadeId, ProgressCallback progressCallback) {
        return Single.defer(() -> {
            final Optional<Sku> stored = SkuDao.get(YMKDatabase.getReadableDatabase(), productGuid);
            if (cacheStrategy == DownloadCacheStrategy.CACHE_FIRST && stored.isPresent()) {
                return Single.just(stored.get());
            }
            final Pair<Completable, DownloadTaskCancelable> download = Objects.requireNonNull(SkuHandler.getInstance(), "PerfectLib is not initialized.")
                    .downloadFoundationProducts(Collections.singletonList(productGuid), progressCallback);
            cancelable.addDisposables(Disposables.fromAction(download.second::cancel));
            return download.first.andThen(Single.fromCallable(() -> {
                final Optional<Sku> sku = SkuDao.get(YMKDatabase.getReadableDatabase(), productGuid);
                if (!sku.isPresent()) {
                    throw new SkuNotFoundException("Can't find SKU=" + productGuid);
                }
                return sku.get();
            }));
        });
    }

    /**
     * The products of the SKUs, downloaded one after another.
     */
    static Single<List<Sku>> downloadSkus(List<SkuInfo> skuInfos, DownloadCacheStrategy cacheStrategy, Configuration.ImageSource imageSource,
            DownloadTaskCancelable cancelable, NetworkTaskManager.TaskPriority priority, boolean isShadeId) {
        return Observable.fromIterable(skuInfos)
                .map(SkuInfo::getProductGuid)
                .distinct()
                .concatMapSingle(guid -> downloadSku(guid, cacheStrategy, imageSource, cancelable, priority, isShadeId, progress -> {
                }))
                .toList();
    }

    /**
     * Fills in the product of each setting that names only its SKU item, from the database. A
     * setting whose product is not found stays as it is, or with failIfMissing fails the Single.
     */
    static Single<List<VtoSetting>> findProductGuids(List<VtoSetting> settings, boolean failIfMissing) {
        return Observable.fromIterable(settings).map(setting -> {
            if (!TextUtils.isEmpty(setting.productGuid) || TextUtils.isEmpty(setting.skuGuid)) {
                return setting;
            }
            final List<String> products = SkuDao.getProductGuids(YMKDatabase.getReadableDatabase(), setting.skuGuid);
            if (products.isEmpty()) {
                if (failIfMissing) {
                    throw new SkuNotFoundException("Can't find the product of SKU=" + setting.skuGuid);
                }
                return setting;
            }
            return VtoSetting.builder(setting).setProductGuid(products.get(0)).build();
        }).toList().subscribeOn(Schedulers.io());
    }

    /**
     * Starts the task and keeps it among the SKU handler's tasks.
     */
    static void addDisposableToSkuHandler(Supplier<Disposable> task) {
        SkuHandler.taskDisposables.add(task.get());
    }

    /**
     * Downloads the look's template from the SDK server, unpacks it, parses it and stores its rows
     * and its makeup. With CACHE_FIRST a look already downloaded is used as it is. The look list
     * shows no images, so the image source does not change what is downloaded.
     */
    static Single<YMKPrimitiveData.Look> downloadLook(String lookGuid, DownloadCacheStrategy cacheStrategy, Configuration.ImageSource imageSource,
            ProgressCallback progressCallback, DownloadTaskCancelable cancelable) {
        return Single.defer(() -> {
            final Optional<YMKPrimitiveData.Look> stored = getValidLook(lookGuid);
            if (cacheStrategy == DownloadCacheStrategy.CACHE_FIRST && stored.isPresent()) {
                return Single.just(stored.get());
            }
            return Factory.Builder.buildNetworkSingle(Factory.Builder.getJson(NetworkManager.Uris.getLook(), LookResponse.class, "guid", lookGuid))
                    .flatMap(look -> {
                        cancelable.throwIfCanceled();
                        final File folder = DownloadFolderHelper.getMakeupFolder(lookGuid);
                        return new DownloadTaskHelper.FileDownloader().setDestination(new File(folder.getParentFile(), lookGuid + ".zip"))
                                .setURI(URI.create(look.templateUrl)).setWithUnZip(folder).startDownload(NetworkTaskManagerHolder.get())
                                .toSingle(report -> {
                                    cancelable.throwIfCanceled();
                                    progressCallback.onProgressChange(report.getProgress());
                                })
                                .map(result -> {
                                    cancelable.throwIfCanceled();
                                    return storeLook(lookGuid, look, new File(folder, "template.json"));
                                });
                    });
        });
    }

    /**
     * Parses the template and saves the look's rows, then its makeup.
     */
    static YMKPrimitiveData.Look storeLook(String lookGuid, LookResponse look, File template) throws IOException {
        final MakeupMetadata metadata = new MakeupMetadata(lookGuid, look.mappedLookGuid, look.lastModified, look.descriptor, "");
        final MakeupTemplateParser parser = GsonHelper.GSON.fromJson(new String(Files.readAllBytes(template.toPath()), StandardCharsets.UTF_8), MakeupTemplateParser.class);
        final Optional<TemplateUtils.TemplateBundle> bundle = parser.toProcessData(metadata, YMKPrimitiveData.SourceType.DOWNLOAD);
        if (!bundle.isPresent() || !TemplateSaver.save(bundle.get()).isPresent()) {
            throw new IOException("Can't store the template of look " + lookGuid);
        }
        MakeupDao.insert(YMKDatabase.getWritableDatabase(), metadata, look.lookType);
        return new YMKPrimitiveData.Look(lookGuid);
    }

    /**
     * A look as the SDK server describes it: its type, where its template is, and when it changed.
     */
    static final class LookResponse extends GsonBaseResponse {
        String lookType = "";
        String mappedLookGuid = "";
        String templateUrl = "";
        String descriptor = "";
        long lastModified;
    }

    /**
     * The look, when it was downloaded: its makeup is in the database.
     */
    static Optional<YMKPrimitiveData.Look> getValidLook(String lookGuid) {
        return MakeupDao.getMetadata(YMKDatabase.getReadableDatabase(), lookGuid) != null
                ? Optional.of(new YMKPrimitiveData.Look(lookGuid))
                : Optional.absent();
    }
}
