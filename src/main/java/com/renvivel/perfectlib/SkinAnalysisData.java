/*
 * Holds the result for one skin feature: its name, its score, and a raw score. Only this package
 * can build an instance, and callers read the name and score through the getters.
 */
package com.renvivel.perfectlib;

/**
 * The score of one analysed skin feature.
 */
public final class SkinAnalysisData {
    private final String feature;
    private final int score;
    private final int rawScore;

    SkinAnalysisData(String feature, int score, int rawScore) {
        this.feature = feature;
        this.score = score;
        this.rawScore = rawScore;
    }

    public final String getFeature() {
        return feature;
    }

    public final int getScore() {
        return score;
    }
}
