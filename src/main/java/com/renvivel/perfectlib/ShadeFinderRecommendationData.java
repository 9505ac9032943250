package com.renvivel.perfectlib;

import java.util.Objects;

/**
 * Represent data needed for a shade finder recommendation.
 */
public final class ShadeFinderRecommendationData implements RecommendationData {

    /**
     * Both fields are non-null once constructed, and package code reads them directly without
     * checks.
     */
    final ShadeFinderData shadeFinderData;
    final ShadeFinderDeltaE shadeFinderDeltaE;

    /**
     * create instance of {@link ShadeFinderRecommendationData} from {@link ShadeFinderData} and {@link ShadeFinderDeltaE}
     * @param shadeFinderData Shade finder data, use for create recommendation data
     * @param shadeFinderDeltaE Shade finder delta e, use for create recommendation data
     * @throws NullPointerException if one or more parameters are null
     * @see ShadeFinderData
     * @see ShadeFinderDeltaE
     */
    public ShadeFinderRecommendationData(ShadeFinderData shadeFinderData,
                                         ShadeFinderDeltaE shadeFinderDeltaE) {
        // Checked in declaration order, so when both are null the message names shadeFinderData.
        this.shadeFinderData = Objects.requireNonNull(shadeFinderData, "shadeFinderData can't be null");
        this.shadeFinderDeltaE = Objects.requireNonNull(shadeFinderDeltaE, "shadeFinderDeltaE can't be null");
    }
}
