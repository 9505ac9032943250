package com.renvivel.perfectlib;

import com.renvivel.perfectlib.hc.kernelctrl.networktaskmanager.DownloadImageHelper;
import com.renvivel.perfectlib.ph.database.ymk.haircare.HairCareProductRecord;

/**
 * A recommended hair care product, with how well it matches.
 */
public final class HairCareProduct {
    private final String guid;
    private final String name;
    private final String thumbnail;
    private final int score;

    HairCareProduct(HairCareProductRecord record, int score, Configuration.ImageSource imageSource) {
        guid = record.getGuid();
        name = record.getName();
        thumbnail = DownloadImageHelper.getImagePath(imageSource, record.getThumbnail());
        this.score = score;
    }

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    /**
     * The thumbnail's downloaded file, or its URL, as the configuration's image source says.
     */
    public String getThumbnail() {
        return thumbnail;
    }

    public int getScore() {
        return score;
    }
}
