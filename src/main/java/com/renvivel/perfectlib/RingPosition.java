package com.renvivel.perfectlib;

/**
 * The fingers a ring is worn on.
 */
public enum RingPosition {
    INDEX,
    MIDDLE,
    RING,
    LITTLE
}
