/*
 * Immutable init settings, built only through Builder, which holds the defaults. Calling build
 * copies the builder's fields into the final fields, and a missing model path makes it fail.
 */
package com.renvivel.perfectlib;

import java.util.Objects;

/**
 * The settings PerfectLib.init takes.
 */
public final class Configuration {
    /**
     * Where product images are shown from: downloaded files, or their URLs.
     */
    public enum ImageSource {
        FILE,
        URL
    }

    final PerfectLib.ModelPath modelPath;
    final ImageSource imageSource;
    final String userId;
    final boolean isDeveloperMode;
    final boolean isMappingMode;
    final boolean isPreviewMode;
    final String skinCareSurveyId;
    final String skinCareSettingId;

    private Configuration(Builder builder) {
        // build throws NullPointerException here when setModelPath was never called or was given
        // null; it is the only setting without a default.
        modelPath = Objects.requireNonNull(builder.modelPath, "modelPath can't be null");
        imageSource = builder.imageSource;
        userId = builder.userId;
        isDeveloperMode = builder.isDeveloperMode;
        isMappingMode = builder.isMappingMode;
        isPreviewMode = builder.isPreviewMode;
        skinCareSurveyId = builder.skinCareSurveyId;
        skinCareSettingId = builder.skinCareSettingId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private PerfectLib.ModelPath modelPath;
        /**
         * These defaults apply when a setter is not called: FILE images, empty ids, and every mode
         * flag false.
         */
        private ImageSource imageSource = ImageSource.FILE;
        private String userId = "";
        private boolean isDeveloperMode;
        private boolean isMappingMode;
        private boolean isPreviewMode;
        private String skinCareSurveyId = "";
        private String skinCareSettingId = "";

        private Builder() {
        }

        public Builder setModelPath(PerfectLib.ModelPath modelPath) {
            this.modelPath = modelPath;
            return this;
        }

        public Builder setImageSource(ImageSource imageSource) {
            // Unlike setModelPath, this and the other object setters reject null at once, so a
            // default is never replaced by null.
            this.imageSource = Objects.requireNonNull(imageSource);
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = Objects.requireNonNull(userId);
            return this;
        }

        public Builder setDeveloperMode(boolean enable) {
            this.isDeveloperMode = enable;
            return this;
        }

        public Builder setMappingMode(boolean enable) {
            this.isMappingMode = enable;
            return this;
        }

        public Builder setPreviewMode(boolean enable) {
            this.isPreviewMode = enable;
            return this;
        }

        /**
         * The survey and the recommendation setting that skin care recommendations use.
         */
        public Builder setSkinCareRecommendationId(String surveyId, String settingId) {
            // Both ids must be non-null; they are kept as a pair, the survey and the setting used
            // together for skin care recommendations.
            this.skinCareSurveyId = Objects.requireNonNull(surveyId);
            this.skinCareSettingId = Objects.requireNonNull(settingId);
            return this;
        }

        public Configuration build() {
            // Each build returns a new Configuration; changing the builder afterwards does not
            // change the fields of one already built.
            return new Configuration(this);
        }
    }
}
