package com.renvivel.perfectlib;

import com.renvivel.perfectlib.ymk.model.BeautyMode;

/**
 * A face reshape; its intensity goes from -100 to 100.
 */
public enum ReshapeEffect {
    FACE(BeautyMode.FACE_RESHAPE),
    EYE(BeautyMode.EYE_RESHAPE),
    NOSE(BeautyMode.NOSE_RESHAPE),
    LIP(BeautyMode.LIP_RESHAPE);

    final BeautyMode beautyMode;

    ReshapeEffect(BeautyMode beautyMode) {
        this.beautyMode = beautyMode;
    }

    /**
     * The intensity within -100 to 100: 130 gives 100.
     */
    int getValidIntensity(int intensity) {
        return Math.max(-100, Math.min(100, intensity));
    }
}
