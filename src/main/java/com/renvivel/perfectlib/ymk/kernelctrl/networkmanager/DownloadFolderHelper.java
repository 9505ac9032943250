package com.renvivel.perfectlib.ymk.kernelctrl.networkmanager;

import com.renvivel.common.PfCommons;
import com.renvivel.perfectlib.ph.database.ymk.makeup.MakeupMetadata;

import java.io.File;

/**
 * The folders the SDK downloads content into, under the app's files folder.
 */
public final class DownloadFolderHelper {
    private DownloadFolderHelper() {
    }

    private static String getPath(String name) {
        return new File(new File(PfCommons.getApplicationContext().getFilesDir(), "perfectlib"), name).getPath();
    }

    /**
     * The folder the makeup's files were unpacked to.
     */
    public static String getFilesFolderPath(MakeupMetadata metadata) {
        return getMakeupFolder(metadata.getGuid()).getPath() + File.separator;
    }

    public static File getMakeupFolder(String guid) {
        return new File(getPath("makeup"), guid);
    }

    public static String getHairCareDataPath() {
        return getPath("hair_care");
    }

    public static String getHairColorDataPath() {
        return getPath("hair_color");
    }
}
