package com.renvivel.perfectlib;

import java.util.Map;

/**
 * The hair analysis a hair care recommendation starts from: a score by hair quality attribute.
 */
public final class HairAnalysisData {
    private final Map<String, Integer> hairQuality;

    public HairAnalysisData(Map<String, Integer> hairQuality) {
        this.hairQuality = hairQuality;
    }

    Map<String, Integer> getHairQuality() {
        return hairQuality;
    }
}
