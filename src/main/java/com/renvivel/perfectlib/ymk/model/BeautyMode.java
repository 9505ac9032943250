package com.renvivel.perfectlib.ymk.model;

/**
 * The kind of makeup a SKU applies.
 */
public enum BeautyMode {
    FOUNDATION,
    SKIN_TONER,
    SKIN_SMOOTHER,
    CONCEALER,
    BLUSH,
    BRONZER,
    FACE_CONTOUR,
    LIP_STICK,
    LIP_LINER,
    TEETH_WHITENER,
    EYE_SHADOW,
    EYE_LINES,
    EYE_BROW,
    EYE_CONTACT,
    HAIR_DYE,
    FACE_ART,
    FACE_ART_LAYER_2,
    CUBE_EYEWEAR,
    EARRINGS,
    BACKGROUND,
    UNDEFINED
}
