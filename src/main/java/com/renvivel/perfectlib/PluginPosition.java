package com.renvivel.perfectlib;

/**
 * Where a plugin is drawn: before (FRONT) or after (BACK) the makeup.
 */
public enum PluginPosition {
    FRONT,
    BACK
}
