package com.renvivel.perfectlib.ymk.model;

/**
 * The kind of makeup a SKU applies.
 */
public enum BeautyMode {
    FOUNDATION,
    UNDEFINED
}
