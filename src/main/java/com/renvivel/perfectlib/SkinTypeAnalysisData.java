package com.renvivel.perfectlib;

/**
 * Represent analysis data for skin type.
 */
public final class SkinTypeAnalysisData {

    private final String feature;

    private final SkinType skinType;

    /**
     * Both values are stored as given, without null checks, so the getters may return null.
     */
    SkinTypeAnalysisData(String feature,
                         SkinType skinType) {
        this.feature = feature;
        this.skinType = skinType;
    }

    /**
     * @return the feature
     */
    public final String getFeature() {
        return feature;
    }


    /**
     * @return the Skin Type information
     */
    public final SkinType getSkinType() {
        return skinType;
    }
}
