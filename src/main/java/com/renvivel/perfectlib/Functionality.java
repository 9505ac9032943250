package com.renvivel.perfectlib;

/**
 * The SDK's functionalities that a licence can enable.
 */
public enum Functionality {
    SHADE_FINDER,
    SKIN_CARE,
    SKIN_CARE_HD,
    MAKEUP,
    RESHAPE,
    FUN_STICKER,
    HAIR_COLOR,
    HAIR_CARE,
    BACKGROUND,
    EYEWEAR,
    EYEWEAR_3D,
    EARRINGS,
    NECKLACE,
    NAIL,
    RING,
    BRACELET,
    JEWELRY
}
