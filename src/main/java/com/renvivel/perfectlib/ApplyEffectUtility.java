package com.renvivel.perfectlib;

import com.renvivel.common.concurrent.NamedThreadFactory;
import com.renvivel.common.gson.GsonHelper;
import com.renvivel.common.network.DownloadTaskHelper;
import com.renvivel.common.network.ProgressCallback;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.ph.database.ymk.makeup.MakeupDao;
import com.renvivel.perfectlib.ph.database.ymk.makeup.MakeupMetadata;
import com.renvivel.perfectlib.ph.database.ymk.makeup.MakeupTemplateParser;
import com.renvivel.perfectlib.ph.template.TemplateSaver;
import com.renvivel.perfectlib.ph.template.TemplateUtils;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.DownloadFolderHelper;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.NetworkTaskManagerHolder;
import com.renvivel.perfectlib.ymk.utility.networkcache.Factory;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.io.reactivex.Scheduler;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposable;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

final class ApplyEffectUtility {
    /**
     * Downloads and applies run on these threads.
     */
    static final Scheduler scheduler = Schedulers.from(Executors.newFixedThreadPool(4, NamedThreadFactory.withName("ApplyEffectUtility")));

    private ApplyEffectUtility() {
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
                                .toSingle(report -> progressCallback.onProgressChange(report.getProgress()))
                                .map(result -> storeLook(lookGuid, look, new File(folder, "template.json")));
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
