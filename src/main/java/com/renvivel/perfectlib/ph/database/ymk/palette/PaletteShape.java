/*
 * Links a palette to a shape and turns that pair into ContentValues for storage.
 */
package com.renvivel.perfectlib.ph.database.ymk.palette;

import android.content.ContentValues;

/**
 * A shape a palette is drawn in.
 */
public final class PaletteShape {
    private final String paletteGuid;
    private final String shapeGuid;

    public PaletteShape(String paletteGuid, String shapeGuid) {
        this.paletteGuid = paletteGuid;
        this.shapeGuid = shapeGuid;
    }

    /**
     * Package-private. The keys are snake_case ("palette_guid", "shape_guid"), unlike the
     * CamelCase columns of the other tables.
     */
    ContentValues toContentValues() {
        final ContentValues values = new ContentValues();
        values.put("palette_guid", paletteGuid);
        values.put("shape_guid", shapeGuid);
        return values;
    }
}
