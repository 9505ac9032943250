/*
 * Turns one makeup color entry into a template bundle and saves it. The bundle gets the SKU GUID
 * when it is present, one ColorInfo for the given effect, and a one-color palette when none exists
 * yet for this GUID and source type. toTemplate asserts a worker thread before doing anything
 * else, and returns whatever TemplateSaver.save returns for the bundle.
 */
package com.renvivel.perfectlib.ph.template.idc;

import android.text.TextUtils;

import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.gson.GsonHelper;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.makeupcam.template.ColorInfo;
import com.renvivel.perfectlib.ph.template.Palette;
import com.renvivel.perfectlib.ph.template.TemplateSaver;
import com.renvivel.perfectlib.ph.template.TemplateUtils;
import com.renvivel.thirdparty.com.google.common.base.Optional;

public final class MakeupColorItem {
    static {
        // Constructs and discards one instance when the class is initialized; the constructor only
        // assigns empty strings.
        new MakeupColorItem();
    }

    public final String attr_sku_guid;
    public final String attr_guid;
    /**
     * attr_color_number goes only into the palette's color list; the color value itself comes from
     * inner_text.
     */
    public final String attr_color_number;
    public final String attr_intensity;
    public final String inner_text;
    public final String attr_glow_intensity;
    public final String attr_coverage_intensity;
    public final String attr_skin_smooth_intensity;

    private MakeupColorItem() {
        attr_sku_guid = "";
        attr_guid = "";
        attr_color_number = "";
        attr_intensity = "";
        inner_text = "";
        attr_glow_intensity = "";
        attr_coverage_intensity = "";
        attr_skin_smooth_intensity = "";
    }

    public final Optional<TemplateUtils.TemplateBundle> toTemplate(String effectId, YMKPrimitiveData.SourceType type) {
        // Checked first, before any bundle is built or saved.
        Threads.assertWorkerThread();
        final TemplateUtils.TemplateBundle global = new TemplateUtils.TemplateBundle();

        //fill SKU
        if (!TextUtils.isEmpty(attr_sku_guid)) {
            // An empty SKU GUID adds nothing, so the bundle can carry no SKU at all.
            global.skuGuids.add(attr_sku_guid);
        }

        //fill Color
        final String categoryID = TemplateUtils.newCategoryId();
        // Only the glow, coverage and skin-smooth intensities come from this item. Every other
        // slot is a fixed positional argument, so this order must match the parameter order of
        // ExtraData.toJSON.
        final String extras = YMKPrimitiveData.MakeupColor.ExtraData.toJSON("", "", "false", "-1", "", "-1", null, attr_glow_intensity, attr_coverage_intensity, attr_skin_smooth_intensity, "-1", "-1", "-1", "-1", "-1", "-1", "-1", "").toString();
        // attr_intensity is already a String, so this only turns a null into the text "null".
        final String intensity = String.valueOf(attr_intensity);
        // The text content is trimmed before it is normalized, so surrounding whitespace in the
        // element does not reach the stored color.
        final String colorNumber = TemplateUtils.normalizeColor(inner_text.trim());
        final ColorInfo colorInfo = new ColorInfo(categoryID, effectId, colorNumber, intensity, type.name(), extras, attr_guid, "");
        global.colors.add(colorInfo);

        //fill new palette
        if (!ColorExtras.paletteExists(attr_guid, type)) {
            // The palette ID is the item GUID and its quantity is fixed at 1. Its type is the
            // ColorInfo's set GUID, which links the palette to this color. isUserSet is true only
            // for the DOWNLOAD source.
            final Palette palette = new Palette(
                    attr_guid, //paletteID
                    colorInfo.getSetGUID(), //paletteType == colorSetID
                    1, //quantity
                    "", //name
                    "", //description
                    type.name(), //source
                    TemplateUtils.MAKEUP_VERSION, //version
                    type == YMKPrimitiveData.SourceType.DOWNLOAD, //isUserSet
                    attr_sku_guid, //skuGuid
                    effectId, //type
                    attr_color_number, //colorList
                    "", //hidden
                    GsonHelper.GSON_NO_EMPTY_STRING.toJson(new ColorExtras.ExtrasHolder.ExtrasBuilder().build()) //extras
            );
            global.palettes.add(palette);
        }

        // Saving happens even when no palette was added. For example, an item whose palette
        // already exists still has its SKU and color saved.
        return TemplateSaver.save(global);
    }
}
