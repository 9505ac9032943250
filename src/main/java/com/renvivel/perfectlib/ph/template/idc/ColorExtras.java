/*
 * Holds the attributes of one palette declared in a template and turns them into a Palette in a
 * TemplateBundle. parse skips blank or already-collected guids and packs the seven material
 * attributes into an ExtrasHolder stored as JSON. It then adds the palette with a fresh color set
 * id and registers an empty color list for it. paletteExists is a separate database check that
 * compares a palette's stored source with a SourceType name.
 */
package com.renvivel.perfectlib.ph.template.idc;

import com.renvivel.common.gson.GsonHelper;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.ph.database.ymk.palette.PaletteInfoDao;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.NetworkTasks;
import com.renvivel.perfectlib.ph.template.Palette;
import com.renvivel.perfectlib.ph.template.TemplateUtils;

import java.util.ArrayList;

/**
 * A palette a template declares, with the material values its colors are drawn with.
 */
public final class ColorExtras {
    public final String attr_guid;
    public final String attr_sku_guid;
    public final String attr_transparency;
    public final String attr_light;
    public final String attr_diffuse;
    public final String attr_reflection;
    public final String attr_contrast;
    public final String attr_roughness;
    public final String attr_finish_type;

    /**
     * Every attribute starts as the empty string rather than null, so any attribute not otherwise
     * set reads as "".
     */
    private ColorExtras() {
        attr_guid = "";
        attr_sku_guid = "";
        attr_transparency = "";
        attr_light = "";
        attr_diffuse = "";
        attr_reflection = "";
        attr_contrast = "";
        attr_roughness = "";
        attr_finish_type = "";
    }

    /**
     * Whether the database holds the palette from this source.
     */
    public static boolean paletteExists(String guid, YMKPrimitiveData.SourceType type) {
        // equals is called on the enum name, so if getSourceById returns null the result is false
        // rather than an exception; a palette stored from another source also gives false.
        return type.name().equals(PaletteInfoDao.getSourceById(YMKDatabase.getReadableDatabase(), guid, false));
    }

    /**
     * Adds the palette, with a new empty color set, to the bundle unless it is there already.
     */
    public void parse(TemplateUtils.TemplateBundle bundle, String category, YMKPrimitiveData.SourceType type) {
        // An empty guid, or one NetworkTasks.containsId reports the bundle already holds, adds
        // nothing, so parsing the same palette twice keeps the first entry.
        if (NetworkTasks.isEmptyId(attr_guid) || NetworkTasks.containsId(bundle, attr_guid)) {
            return;
        }
        final ExtrasHolder extras = new ExtrasHolder.ExtrasBuilder().setTransparency(attr_transparency).setLight(attr_light)
                .setDiffuse(attr_diffuse).setReflection(attr_reflection).setContrast(attr_contrast).setRoughness(attr_roughness)
                .setFinishType(attr_finish_type).build();
        // Each call draws a new color set id, so the same palette parsed into two bundles gets two
        // different ids. The boolean argument is true only for SourceType.DOWNLOAD.
        bundle.palettes.add(new Palette(attr_guid, TemplateUtils.newCategoryId(), 0, "", "", type.name(), TemplateUtils.MAKEUP_VERSION,
                type == YMKPrimitiveData.SourceType.DOWNLOAD, attr_sku_guid, category, "", "", GsonHelper.GSON_NO_EMPTY_STRING.toJson(extras)));
        // Any list already under this guid would be replaced by the new empty one.
        bundle.paletteColorMap.put(attr_guid, new ArrayList<>());
    }

    /**
     * The material values, stored with a palette as JSON.
     */
    public static final class ExtrasHolder {
        /**
         * Gson serialises these fields by name in parse, so renaming one changes the key in the
         * stored JSON.
         */
        final String transparency;
        final String light;
        final String diffuse;
        final String reflection;
        final String contrast;
        final String roughness;
        final String finishType;

        private ExtrasHolder(ExtrasBuilder builder) {
            transparency = builder.transparency;
            light = builder.light;
            diffuse = builder.diffuse;
            reflection = builder.reflection;
            contrast = builder.contrast;
            roughness = builder.roughness;
            finishType = builder.finishType;
        }

        /**
         * A value that is never set stays null; build copies the current values into a new holder,
         * so later setter calls do not alter holders already built.
         */
        public static final class ExtrasBuilder {
            private String transparency;
            private String light;
            private String diffuse;
            private String reflection;
            private String contrast;
            private String roughness;
            private String finishType;

            public ExtrasBuilder setTransparency(String transparency) {
                this.transparency = transparency;
                return this;
            }

            public ExtrasBuilder setLight(String light) {
                this.light = light;
                return this;
            }

            public ExtrasBuilder setDiffuse(String diffuse) {
                this.diffuse = diffuse;
                return this;
            }

            public ExtrasBuilder setReflection(String reflection) {
                this.reflection = reflection;
                return this;
            }

            public ExtrasBuilder setContrast(String contrast) {
                this.contrast = contrast;
                return this;
            }

            public ExtrasBuilder setRoughness(String roughness) {
                this.roughness = roughness;
                return this;
            }

            public ExtrasBuilder setFinishType(String finishType) {
                this.finishType = finishType;
                return this;
            }

            public ExtrasHolder build() {
                return new ExtrasHolder(this);
            }
        }
    }
}
