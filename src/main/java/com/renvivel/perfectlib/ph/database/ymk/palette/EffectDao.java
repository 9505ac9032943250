package com.renvivel.perfectlib.ph.database.ymk.palette;

import android.database.sqlite.SQLiteDatabase;

import com.renvivel.perfectlib.hc.YMKDatabase;

import java.util.List;

/**
 * The effects of the "EffectInfo" table, as far as palettes are concerned.
 */
final class EffectDao {
    private EffectDao() {
    }

    /**
     * Deletes the effects whose extras name one of the palettes.
     */
    static void deleteByPaletteIds(SQLiteDatabase db, List<String> paletteIds) {
        for (String id : paletteIds) {
            db.delete(YMKDatabase.getMutableTableName(db, "EffectInfo"), "ExtraData LIKE ?", new String[]{"%\"paletteID\":\"" + id + "\"%"});
        }
    }
}
