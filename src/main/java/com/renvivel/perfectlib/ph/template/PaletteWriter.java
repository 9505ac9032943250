/*
 * Replaces the stored colors of an effect's color set and records one palette for them, as a task
 * that does its work when run is called. The constructor only keeps its four arguments. run
 * deletes the rows under the effect's color set ID, inserts each supplied color, then inserts a
 * palette whose type is that same color set ID and whose quantity is the number of colors passed
 * in. Palette ID and version are taken from the extras.
 */
package com.renvivel.perfectlib.ph.template;

import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.gson.GsonHelper;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.makeupcam.template.ColorInfo;
import com.renvivel.perfectlib.makeupcam.template.EffectInfo;
import com.renvivel.perfectlib.makeupcam.template.LocalizedString;
import com.renvivel.perfectlib.ph.database.ymk.color.ColorDao;
import com.renvivel.perfectlib.ph.database.ymk.palette.PaletteInfoDao;
import com.renvivel.perfectlib.ph.template.idc.ColorExtras;

import java.util.Collection;
import java.util.Collections;

/**
 * Writes the colors and a new palette of an effect to database.
 */
final class PaletteWriter implements Runnable {

    /**
     * Held until run; nothing here opens, closes or begins a transaction on the database.
     */
    private SQLiteDatabase database;
    private EffectInfo effectInfo;
    private Collection<? extends ColorInfo> colors;
    private EffectInfo.Extras extras;

    PaletteWriter(SQLiteDatabase database, EffectInfo effectInfo, Collection<? extends ColorInfo> colors, EffectInfo.Extras extras) {
        this.database = database;
        this.effectInfo = effectInfo;
        this.colors = colors;
        this.extras = extras;
    }

    @Override
    public void run() {
        //Step 1: delete old color items
        ColorDao.deleteBySetId(database, effectInfo.getColorSetID());
        //Step 2: insert new color items
        for (ColorInfo color : colors) {
            // Runs after the delete, so rows from an earlier write of the same set do not sit
            // beside these. Insertion follows the collection's iteration order, and the quantity
            // below is colors.size(), so duplicates in the collection are counted too.
            ColorDao.insert(database, color);
        }
        //Step 3: write new palette
        Palette palette = new Palette(
                extras.getPaletteID(), //paletteID
                effectInfo.getColorSetID(), //paletteType == colorSetID
                colors.size(), //quantity
                new LocalizedString().toJSON().toString(), //name
                "", //description
                YMKPrimitiveData.SourceType.DEFAULT.name(), //source
                extras.getVersion(), //version
                false, //isUserSet
                "", //skuGuid
                effectInfo.getEffectType(),//type
                "", //colorList
                "", //hidden
                GsonHelper.GSON_NO_EMPTY_STRING.toJson(new ColorExtras.ExtrasHolder.ExtrasBuilder().build()) //extras
        );

        // Written last, after every color. The name is the JSON of a fresh LocalizedString, and
        // description, SKU GUID, color list and hidden are all empty strings.
        PaletteInfoDao.insert(database, palette, Collections.emptyList());
    }
}
