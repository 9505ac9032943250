package com.renvivel.perfectlib;

import com.renvivel.perfectlib.ymk.model.SkuBeautyMode;

/**
 * An effect the SDK can apply, with the type of the SKUs that apply it.
 */
public enum PerfectEffect {
    FOUNDATION(SkuBeautyMode.FeatureType.SKIN_TONE);

    final SkuBeautyMode.FeatureType featureType;

    PerfectEffect(SkuBeautyMode.FeatureType featureType) {
        this.featureType = featureType;
    }
}
