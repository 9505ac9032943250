/*
 * Adapts a captured Map into a Guava-style Predicate over strings. Each tested value is checked
 * against that map by HairCareRecommendationHandler.isCachedThumbnail.
 */
package com.renvivel.perfectlib;

import com.renvivel.thirdparty.com.google.common.base.Predicate;

import java.util.Map;

final /* synthetic */ class HairCareRecommendationHandler$$Lambda$66 implements Predicate {
    private final Map arg$1;

    private HairCareRecommendationHandler$$Lambda$66(Map map) {
        this.arg$1 = map;
    }

    public static Predicate lambdaFactory$(Map map) {
        return new HairCareRecommendationHandler$$Lambda$66(map);
    }

    @Override
    public boolean apply(Object obj) {
        // Any argument that is not a String fails the cast with ClassCastException.
        return HairCareRecommendationHandler.isCachedThumbnail(this.arg$1, (String) obj);
    }
}
