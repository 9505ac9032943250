/*
 * Writes a collected TemplateBundle to the writable YMK database inside one DBUtility transaction
 * and returns that same bundle instance wrapped in an Optional. Colors are inserted first, from
 * both the flat list and every list in colorInfoMap. Each palette follows, together with the
 * patterns whose paletteGuid matches its id, and effect rows come last.
 */
package com.renvivel.perfectlib.ph.template;

import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.makeupcam.template.ColorInfo;
import com.renvivel.perfectlib.makeupcam.template.EffectInfo;
import com.renvivel.perfectlib.ph.database.ymk.color.ColorDao;
import com.renvivel.perfectlib.ph.database.ymk.palette.PaletteInfoDao;
import com.renvivel.perfectlib.ph.database.ymk.pattern.Pattern;
import com.renvivel.thirdparty.com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.List;

public final class TemplateSaver {
    private TemplateSaver() {
    }

    /**
     * Writes the bundle's colors, palettes with their patterns, and effects in one transaction.
     * Returns the bundle, or absent when the write failed and nothing was kept.
     */
    public static Optional<TemplateUtils.TemplateBundle> save(TemplateUtils.TemplateBundle bundle) {
        final SQLiteDatabase db = YMKDatabase.getWritableDatabase();
        try {
            DBUtility.runInTransaction(db, () -> {
                for (ColorInfo color : bundle.colors) {
                    ColorDao.insert(db, color);
                }
                for (List<ColorInfo> colors : bundle.colorInfoMap.values()) {
                    for (ColorInfo color : colors) {
                        ColorDao.insert(db, color);
                    }
                }
                // Each palette gets its patterns from a full scan of bundle.patterns, so the cost
                // grows as palettes times patterns; a pattern whose paletteGuid matches no palette
                // is not written.
                for (Palette palette : bundle.palettes) {
                    final List<Pattern> patterns = new ArrayList<>();
                    for (Pattern pattern : bundle.patterns) {
                        if (palette.getId().equals(pattern.paletteGuid)) {
                            patterns.add(pattern);
                        }
                    }
                    PaletteInfoDao.insert(db, palette, patterns);
                }
                for (EffectInfo effect : bundle.effectInfos) {
                    // insertOrThrow raises SQLException on a failed row, where insert would return
                    // -1; the table name is resolved against this database by getMutableTableName.
                    db.insertOrThrow(YMKDatabase.getMutableTableName(db, "EffectInfo"), null, effect.toContentValues());
                }
            });
            return Optional.of(bundle);
        } catch (Throwable t) {
            Log.e("TemplateSaver", "save", t);
            return Optional.absent();
        }
    }
}
