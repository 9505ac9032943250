package com.renvivel.perfectlib.hc.kernelctrl.networktaskmanager;

import android.text.TextUtils;

import com.renvivel.common.PfCommons;
import com.renvivel.common.network.NetworkTaskManager;
import com.renvivel.perfectlib.Configuration;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.ymk.downloadimage.DownloadImageDao;
import com.renvivel.perfectlib.hc.database.ymk.downloadimage.DownloadImageInfo;
import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.perfectlib.ymk.utility.FileDownloader;
import com.renvivel.thirdparty.io.reactivex.Observable;
import com.renvivel.thirdparty.io.reactivex.Single;

import java.io.File;
import java.util.List;

/**
 * Downloads product images into the app's cache, one file per URL.
 */
public final class DownloadImageHelper {
    private DownloadImageHelper() {
    }

    public static final class DownloadComponent {
        final String url;

        public DownloadComponent(String url) {
            this.url = url;
        }
    }

    /**
     * The files of the images, in the order given; the first failure fails them all. Downloads
     * stop when the cancelable is cancelled. Every priority is downloaded alike.
     */
    public static Single<List<File>> getDownloadImageObservable(List<DownloadComponent> components, NetworkTaskManager.TaskPriority priority, DownloadTaskCancelable cancelable) {
        final File folder = new File(PfCommons.getApplicationContext().getCacheDir(), "download_images");
        return Observable.fromIterable(components)
                .concatMapSingle(component -> Single.fromCallable(() -> {
                    cancelable.throwIfCanceled();
                    return FileDownloader.download(component.url, new File(folder, Integer.toHexString(component.url.hashCode())));
                }))
                .toList();
    }

    /**
     * Where to show a product image from: its downloaded file for FILE (empty while it is not
     * downloaded), else the URL itself.
     */
    public static String getImagePath(Configuration.ImageSource imageSource, String url) {
        if (imageSource != Configuration.ImageSource.FILE || TextUtils.isEmpty(url)) {
            return url;
        }
        for (DownloadImageInfo info : DownloadImageDao.INSTANCE.getByUrl(YMKDatabase.getReadableDatabase(), url)) {
            if (!TextUtils.isEmpty(info.getPath())) {
                return info.getPath();
            }
        }
        return "";
    }
}
