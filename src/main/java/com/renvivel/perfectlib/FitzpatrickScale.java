package com.renvivel.perfectlib;

/**
 * Fitzpatrick skin type; the ordinal is the engine's value, 0 for unknown.
 */
public enum FitzpatrickScale {
    UNKNOWN,
    TYPE1,
    TYPE2,
    TYPE3,
    TYPE4,
    TYPE5,
    TYPE6;

    static FitzpatrickScale fromInt(int value) {
        return value >= 0 && value < values().length ? values()[value] : UNKNOWN;
    }
}
