/*
 * Holds one look as an immutable value: its guid, version, texts, images, source, supported mode,
 * downloaded flag, extra info and descriptor. It can only be built through the Builder, whose
 * defaults keep unset string fields at "" rather than null. The LookType enum gives the stored
 * text of each kind of look, and LookTypeEntry exposes one of those values again under its own
 * name.
 */
package com.renvivel.perfectlib.ph.database.ymk.look;

/**
 * A look: a preset of effects, with its names, images and where it came from.
 */
public final class LookTable {
    public final String guid;
    public final int version;
    public final String name;
    public final String description;
    public final String thumbnail;
    public final String previewImage;
    public final String sourceType;
    public final String supportedMode;
    /**
     * False unless the builder sets it.
     */
    public final boolean downloaded;
    public final String extraInfo;
    public final String descriptorValue;

    /**
     * What a look is for, as the database stores it.
     */
    public enum LookType {
        MAKEUP("makeup"),
        NAIL("nail"),
        JEWELRY("jewelry");

        public final String value;

        LookType(String value) {
            this.value = value;
        }
    }

    /**
     * The look types, by the names the jewelry code uses.
     */
    public static final class LookTypeEntry {
        public static final LookType JEWELRY = LookType.JEWELRY;

        private LookTypeEntry() {
        }
    }

    /**
     * Private so that every instance comes from Builder.build(), which copies each field once.
     */
    private LookTable(Builder builder) {
        guid = builder.guid;
        version = builder.version;
        name = builder.name;
        description = builder.description;
        thumbnail = builder.thumbnail;
        previewImage = builder.previewImage;
        sourceType = builder.sourceType;
        supportedMode = builder.supportedMode;
        downloaded = builder.downloaded;
        extraInfo = builder.extraInfo;
        descriptorValue = builder.descriptorValue;
    }

    /**
     * The guid is required and fixed by the constructor, while every other field has a default.
     * For example, new Builder("g").build() gives version 0, downloaded false and "" for each
     * string.
     */
    public static final class Builder {
        private final String guid;
        private int version;
        /**
         * Strings default to "" so that unset fields are never null. A setter that is passed null
         * does store null.
         */
        private String name = "";
        private String description = "";
        private String thumbnail = "";
        private String previewImage = "";
        private String sourceType = "";
        private String supportedMode = "";
        private boolean downloaded;
        private String extraInfo = "";
        private String descriptorValue = "";

        public Builder(String guid) {
            this.guid = guid;
        }

        public Builder setVersion(int version) {
            this.version = version;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setThumbnail(String thumbnail) {
            this.thumbnail = thumbnail;
            return this;
        }

        public Builder setPreviewImage(String previewImage) {
            this.previewImage = previewImage;
            return this;
        }

        public Builder setSourceType(String sourceType) {
            this.sourceType = sourceType;
            return this;
        }

        public Builder setSupportedMode(String supportedMode) {
            this.supportedMode = supportedMode;
            return this;
        }

        public Builder setDownloaded(boolean downloaded) {
            this.downloaded = downloaded;
            return this;
        }

        public Builder setExtraInfo(String extraInfo) {
            this.extraInfo = extraInfo;
            return this;
        }

        public Builder setDescriptorValue(String descriptorValue) {
            this.descriptorValue = descriptorValue;
            return this;
        }

        public LookTable build() {
            return new LookTable(this);
        }
    }
}
