package com.pelteno.insider;

/**
 * Kinds of callback the SDK hands to the app's InsiderCallback.
 */
public enum InsiderCallbackType {
    SESSION_STARTED
}
