package com.renvivel.perfectlib;

/**
 * The nails of a hand a nail effect is applied to.
 */
public enum NailPosition {
    THUMB,
    INDEX,
    MIDDLE,
    RING,
    LITTLE
}
