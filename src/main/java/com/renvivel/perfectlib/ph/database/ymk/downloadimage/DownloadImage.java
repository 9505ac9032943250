package com.renvivel.perfectlib.ph.database.ymk.downloadimage;

import android.net.Uri;

import com.renvivel.perfectlib.hc.database.ymk.downloadimage.DownloadImageInfo;

import java.io.File;

/**
 * An image of a product: its URL, and the file it was downloaded to, if it was.
 */
public final class DownloadImage {
    final DownloadImageInfo info;

    DownloadImage(DownloadImageInfo info) {
        this.info = info;
    }

    public String getUrl() {
        return info.getUrl();
    }

    /**
     * The file name the URL ends in.
     */
    public String getName() {
        return Uri.parse(info.getUrl()).getLastPathSegment();
    }

    /**
     * The downloaded file, or "" when it is not downloaded.
     */
    public String getLocalPath() {
        return info.getPath() == null ? "" : info.getPath();
    }

    public static final class Builder {
        private final DownloadImageInfo.Builder info;

        public Builder(String productGuid, String url, DownloadImageContract.Type type) {
            info = new DownloadImageInfo.Builder().setUrl(url).setReferenceId(productGuid).setType(type.type).setPath("");
        }

        public Builder setFile(File file) {
            info.setPath(file.getAbsolutePath()).setSize(file.length());
            return this;
        }

        public DownloadImage build() {
            return new DownloadImage(info.build());
        }
    }
}
