/*
 * Holds the style a palette is drawn with: its style guid and the inner ratio, feather strength
 * and intensity values.
 */
package com.renvivel.perfectlib.ph.database.ymk.palette;

/**
 * The style a palette (or color set) is drawn with.
 */
public final class PaletteEntry {
    public final String paletteGuid;
    public final String styleGuid;
    public final int innerRatio;
    public final int featherStrength;
    public final int intensity;

    /**
     * Stores the values as given, with no range checks.
     */
    public PaletteEntry(String paletteGuid, String styleGuid, int innerRatio, int featherStrength, int intensity) {
        this.paletteGuid = paletteGuid;
        this.styleGuid = styleGuid;
        this.innerRatio = innerRatio;
        this.featherStrength = featherStrength;
        this.intensity = intensity;
    }
}
