package com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager;

import android.text.TextUtils;

import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.ph.template.Palette;
import com.renvivel.perfectlib.ph.template.ResourceEntry;
import com.renvivel.perfectlib.ph.template.TemplateUtils;

import java.util.Collections;

/**
 * The resources a template's effects need, gathered on its bundle so they can be downloaded.
 */
public final class NetworkTasks {
    private NetworkTasks() {
    }

    /**
     * Whether the bundle already holds a palette with the id.
     */
    public static boolean containsId(TemplateUtils.TemplateBundle bundle, String id) {
        for (Palette palette : bundle.palettes) {
            if (palette.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * null, "" and the "N/A" placeholder are no id.
     */
    public static boolean isEmptyId(String id) {
        return TextUtils.isEmpty(id) || "N/A".equalsIgnoreCase(id);
    }

    public static void registerEffectResource(TemplateUtils.TemplateBundle bundle, String patternGuid, String effectType, YMKPrimitiveData.SourceType sourceType) {
        register(bundle, patternGuid, effectType, sourceType);
    }

    public static void registerShapeResource(TemplateUtils.TemplateBundle bundle, String shapeGuid, String effectType, YMKPrimitiveData.SourceType sourceType) {
        register(bundle, shapeGuid, effectType, sourceType);
    }

    public static void registerPaletteResource(TemplateUtils.TemplateBundle bundle, String paletteGuid, String effectType, YMKPrimitiveData.SourceType sourceType) {
        register(bundle, paletteGuid, effectType, sourceType);
    }

    /**
     * Downloaded templates name resources to fetch; a default template's resources ship with the
     * SDK. An id is registered once.
     */
    private static void register(TemplateUtils.TemplateBundle bundle, String id, String effectType, YMKPrimitiveData.SourceType sourceType) {
        if (isEmptyId(id) || sourceType == YMKPrimitiveData.SourceType.DEFAULT) {
            return;
        }
        for (ResourceEntry entry : bundle.resourceEntries) {
            if (entry.id.equals(id)) {
                return;
            }
        }
        bundle.resourceEntries.add(new ResourceEntry(id, Collections.emptyList(), effectType));
    }
}
