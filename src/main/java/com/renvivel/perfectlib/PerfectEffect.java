package com.renvivel.perfectlib;

import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.perfectlib.ymk.model.ItemSubType;
import com.renvivel.perfectlib.ymk.model.SkuBeautyMode;

/**
 * An effect the SDK can apply, with the type of the SKUs that apply it.
 */
public enum PerfectEffect {
    FOUNDATION(SkuBeautyMode.FeatureType.SKIN_TONE, BeautyMode.FOUNDATION),
    SKIN_SMOOTH(SkuBeautyMode.FeatureType.SKIN_SMOOTH, BeautyMode.SKIN_SMOOTHER),
    HAIR_COLOR(SkuBeautyMode.FeatureType.HAIR_DYE, BeautyMode.HAIR_DYE),
    FUN_STICKER(SkuBeautyMode.FeatureType.FUN_STICKER, BeautyMode.FACE_ART),
    RING(SkuBeautyMode.FeatureType.RING, BeautyMode.UNDEFINED),
    BRACELET(SkuBeautyMode.FeatureType.BRACELET, BeautyMode.UNDEFINED),
    WATCH(SkuBeautyMode.FeatureType.WATCH, BeautyMode.UNDEFINED);

    final SkuBeautyMode.FeatureType featureType;
    final BeautyMode beautyMode;
    /**
     * Every effect here applies its whole beauty mode, with no sub type.
     */
    final ItemSubType itemSubType = ItemSubType.NONE;

    PerfectEffect(SkuBeautyMode.FeatureType featureType, BeautyMode beautyMode) {
        this.featureType = featureType;
        this.beautyMode = beautyMode;
    }

    /**
     * The effect that applies the beauty mode; the hand effects have none.
     */
    static PerfectEffect of(BeautyMode beautyMode, ItemSubType subType) {
        for (PerfectEffect effect : values()) {
            if (effect.beautyMode == beautyMode && beautyMode != BeautyMode.UNDEFINED) {
                return effect;
            }
        }
        throw new IllegalArgumentException("No effect for " + beautyMode + " " + subType);
    }
}
