package com.renvivel.perfectlib.ymk.model;

/**
 * The kind of item within a beauty mode.
 */
public enum ItemSubType {
    NONE
}
