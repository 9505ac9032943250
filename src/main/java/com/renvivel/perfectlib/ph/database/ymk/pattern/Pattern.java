/*
 * Holds one pattern drawn with a palette's color and turns it into ContentValues with the
 * PatternInfo column names. Every field is written as given, except that hidden is stored under
 * the "Ext4" column.
 */
package com.renvivel.perfectlib.ph.database.ymk.pattern;

import android.content.ContentValues;

/**
 * A pattern drawn with a palette's color, as the PatternInfo table stores it. A hidden pattern has
 * "true" in hidden.
 */
public final class Pattern {
    public final String patternGuid;
    public final String paletteGuid;
    public final String colorIndex;
    public final String source;
    /**
     * The only numeric field; every other field is stored as text.
     */
    public final int colorCount;
    public final String colorIntensities;
    public final String ext1;
    public final String ext2;
    /**
     * A string, not a boolean; per the class comment, "true" marks the pattern as hidden.
     */
    public final String hidden;

    public Pattern(String patternGuid, String paletteGuid, String colorIndex, String source, int colorCount, String colorIntensities,
            String ext1, String ext2, String hidden) {
        this.patternGuid = patternGuid;
        this.paletteGuid = paletteGuid;
        this.colorIndex = colorIndex;
        this.source = source;
        this.colorCount = colorCount;
        this.colorIntensities = colorIntensities;
        this.ext1 = ext1;
        this.ext2 = ext2;
        this.hidden = hidden;
    }

    /**
     * Package-private, so only code in this package can build the row values.
     */
    ContentValues toContentValues() {
        final ContentValues values = new ContentValues();
        values.put("PatternGUID", patternGuid);
        values.put("PaletteGUID", paletteGuid);
        values.put("ColorIndex", colorIndex);
        values.put("Source", source);
        values.put("ColorCount", colorCount);
        values.put("ColorIntensities", colorIntensities);
        values.put("Ext1", ext1);
        values.put("Ext2", ext2);
        // There is no "Hidden" column: the hidden value goes to "Ext4", and no "Ext3" is written.
        values.put("Ext4", hidden);
        return values;
    }
}
