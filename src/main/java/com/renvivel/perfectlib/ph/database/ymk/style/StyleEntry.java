package com.renvivel.perfectlib.ph.database.ymk.style;

/**
 * The shape of an effect's edge: how far in it starts and how soft it is.
 */
public final class StyleEntry {
    public final String guid;
    public final String innerRatio;
    public final String featherStrength;

    public StyleEntry(String guid, String innerRatio, String featherStrength) {
        this.guid = guid;
        this.innerRatio = innerRatio;
        this.featherStrength = featherStrength;
    }
}
