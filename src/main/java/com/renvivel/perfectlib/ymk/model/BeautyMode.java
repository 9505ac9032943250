/*
 * Lists the kinds of makeup and try-on effects and pairs each with the server's SKU feature type,
 * or NONE where the mode has no type of its own. valueOfSkuFeatureType maps a server type string
 * back to its mode, and isReshape singles out the four reshape modes.
 */
package com.renvivel.perfectlib.ymk.model;

/**
 * The kind of makeup a SKU applies, with the SKU type that applies it.
 */
public enum BeautyMode {
    FOUNDATION(SkuBeautyMode.FeatureType.SKIN_TONE),
    SKIN_TONER(SkuBeautyMode.FeatureType.NONE),
    SKIN_SMOOTHER(SkuBeautyMode.FeatureType.SKIN_SMOOTH),
    CONCEALER(SkuBeautyMode.FeatureType.NONE),
    BLUSH(SkuBeautyMode.FeatureType.BLUSH),
    BRONZER(SkuBeautyMode.FeatureType.NONE),
    FACE_CONTOUR(SkuBeautyMode.FeatureType.FACE_CONTOUR_PATTERN),
    LIP_STICK(SkuBeautyMode.FeatureType.LIPSTICK),
    LIP_LINER(SkuBeautyMode.FeatureType.LIP_LINER),
    TEETH_WHITENER(SkuBeautyMode.FeatureType.NONE),
    EYE_SHADOW(SkuBeautyMode.FeatureType.EYE_SHADOW),
    EYE_LINES(SkuBeautyMode.FeatureType.EYE_LINE),
    EYE_BROW(SkuBeautyMode.FeatureType.EYE_BROW),
    EYE_CONTACT(SkuBeautyMode.FeatureType.EYE_CONTACT),
    HAIR_DYE(SkuBeautyMode.FeatureType.HAIR_DYE),
    FACE_ART(SkuBeautyMode.FeatureType.FUN_STICKER),
    FACE_ART_LAYER_2(SkuBeautyMode.FeatureType.NONE),
    CUBE_EYEWEAR(SkuBeautyMode.FeatureType.EYE_WEAR),
    EARRINGS(SkuBeautyMode.FeatureType.EARRINGS),
    BACKGROUND(SkuBeautyMode.FeatureType.NONE),
    FACE_RESHAPE(SkuBeautyMode.FeatureType.NONE),
    EYE_RESHAPE(SkuBeautyMode.FeatureType.NONE),
    NOSE_RESHAPE(SkuBeautyMode.FeatureType.NONE),
    LIP_RESHAPE(SkuBeautyMode.FeatureType.NONE),
    UNDEFINED(SkuBeautyMode.FeatureType.NONE);

    private final SkuBeautyMode.FeatureType featureType;

    BeautyMode(SkuBeautyMode.FeatureType featureType) {
        this.featureType = featureType;
    }

    public SkuBeautyMode.FeatureType getFeatureType() {
        return featureType;
    }

    /**
     * Whether the mode reshapes the face rather than colors it.
     */
    public boolean isReshape() {
        // All four reshape modes have feature type NONE, so valueOfSkuFeatureType never returns
        // them.
        return this == FACE_RESHAPE || this == EYE_RESHAPE || this == NOSE_RESHAPE || this == LIP_RESHAPE;
    }

    /**
     * The mode the SKU type applies, or UNDEFINED: "lipstick" gives LIP_STICK.
     */
    public static BeautyMode valueOfSkuFeatureType(String featureType) {
        for (BeautyMode mode : values()) {
            // Matching ignores case against FeatureType.toString, so eye_line or EYE_LINE gives
            // EYE_LINES. Modes with NONE are skipped and no other feature type is shared by two
            // modes, so the first match is the only one. A null input, or a type with no mode such
            // as ring, falls through to UNDEFINED.
            if (mode.featureType != SkuBeautyMode.FeatureType.NONE && mode.featureType.toString().equalsIgnoreCase(featureType)) {
                return mode;
            }
        }
        return UNDEFINED;
    }
}
