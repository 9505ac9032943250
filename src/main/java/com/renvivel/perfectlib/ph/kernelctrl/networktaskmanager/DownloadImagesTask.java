/*
 * Wraps image URLs in DownloadImageHelper components and passes them, with the priority and cancel
 * handle, to DownloadImageHelper, which returns a Single of the files.
 */
package com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager;

import com.renvivel.common.network.NetworkTaskManager;
import com.renvivel.perfectlib.hc.kernelctrl.networktaskmanager.DownloadImageHelper;
import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.thirdparty.io.reactivex.Single;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class DownloadImagesTask {
    private DownloadImagesTask() {
    }

    public static final class Item {
        final String url;

        public Item(String url) {
            this.url = url;
        }
    }

    /**
     * The files of the images, in the order given; the first failure fails them all.
     */
    public static Single<List<File>> download(List<Item> items, NetworkTaskManager.TaskPriority priority, DownloadTaskCancelable cancelable) {
        // The list is sized to the input, so the components match the items one to one and in the
        // same order.
        final List<DownloadImageHelper.DownloadComponent> components = new ArrayList<>(items.size());
        for (Item item : items) {
            components.add(new DownloadImageHelper.DownloadComponent(item.url));
        }
        // The cancelable is passed on unchanged, so how cancelling works is left to
        // DownloadImageHelper.
        return DownloadImageHelper.getDownloadImageObservable(components, priority, cancelable);
    }
}
