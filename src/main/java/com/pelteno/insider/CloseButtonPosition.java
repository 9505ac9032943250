package com.pelteno.insider;

/**
 * Side of the internal browser's close button.
 */
public enum CloseButtonPosition {
    LEFT, RIGHT
}
