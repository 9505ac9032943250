package com.renvivel.perfectlib;

/**
 * Skin type of a face zone; the ordinal is the engine's value.
 */
public enum SkinType {
    UNKNOWN,
    DRY,
    NORMAL,
    OILY,
    COMBINATION,
    SENSITIVE;

    static SkinType fromInt(int value) {
        return value >= 0 && value < values().length ? values()[value] : UNKNOWN;
    }
}
