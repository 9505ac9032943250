package com.renvivel.perfectlib;

import com.renvivel.perfectlib.hc.kernelctrl.networktaskmanager.DownloadImageHelper;

/**
 * A tag: its id, its name and its image.
 */
public final class Tag {
    private final String id;
    private final String name;
    private final String imageUrl;

    /**
     * The byte is a marker the callers pass; it carries nothing.
     */
    Tag(Builder builder, byte unused) {
        id = builder.id;
        name = builder.name;
        imageUrl = DownloadImageHelper.getImagePath(builder.imageSource, builder.imageUrl);
    }

    static Builder builder() {
        return new Builder();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The image's downloaded file, or its URL, as the configuration's image source says.
     */
    public String getImageUrl() {
        return imageUrl;
    }

    static final class Builder {
        private String id;
        private String name;
        private String imageUrl;
        private Configuration.ImageSource imageSource;

        Builder setId(String id) {
            this.id = id;
            return this;
        }

        Builder setName(String name) {
            this.name = name;
            return this;
        }

        Builder setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        Builder setImageSource(Configuration.ImageSource imageSource) {
            this.imageSource = imageSource;
            return this;
        }
    }
}
