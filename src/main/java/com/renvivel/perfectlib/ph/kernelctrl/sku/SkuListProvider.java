/*
 * Lists the category ids used for SKU tagging: the toString of nine fixed FeatureType values, in a
 * fixed order with HAIR_DYE last.
 */
package com.renvivel.perfectlib.ph.kernelctrl.sku;

import com.renvivel.perfectlib.ymk.model.SkuBeautyMode;

import java.util.ArrayList;
import java.util.List;

public final class SkuListProvider {
    private SkuListProvider() {
    }

    /**
     * The categories SKUs are tagged in: the makeup and hair dye SKU types.
     */
    public static List<String> getCategoryIds() {
        // A new list is built on every call, so a caller may change it without affecting later
        // calls.
        final List<String> ids = new ArrayList<>();
        for (SkuBeautyMode.FeatureType type : new SkuBeautyMode.FeatureType[]{SkuBeautyMode.FeatureType.SKIN_TONE, SkuBeautyMode.FeatureType.BLUSH,
                SkuBeautyMode.FeatureType.LIPSTICK, SkuBeautyMode.FeatureType.LIP_LINER, SkuBeautyMode.FeatureType.EYE_SHADOW,
                SkuBeautyMode.FeatureType.EYE_LINE, SkuBeautyMode.FeatureType.EYE_LASH, SkuBeautyMode.FeatureType.EYE_BROW,
                SkuBeautyMode.FeatureType.HAIR_DYE}) {
            ids.add(type.toString());
        }
        return ids;
    }
}
