package com.renvivel.perfectlib;

/**
 * The SDK's functionalities that a licence can enable.
 */
public enum Functionality {
    SHADE_FINDER,
    SKIN_CARE,
    SKIN_CARE_HD
}
