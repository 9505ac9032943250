package com.renvivel.perfectlib;

import com.renvivel.perfectlib.ymk.model.SkuBeautyMode;

/**
 * What tags are of: looks, or the SKUs of a category.
 */
public enum TagType {
    LOOK("look", "", false, Functionality.MAKEUP),
    FOUNDATION(SkuBeautyMode.FeatureType.SKIN_TONE.toString(), "", true, Functionality.MAKEUP),
    LIPSTICK(SkuBeautyMode.FeatureType.LIPSTICK.toString(), "", true, Functionality.MAKEUP),
    EYE_SHADOW(SkuBeautyMode.FeatureType.EYE_SHADOW.toString(), "", true, Functionality.MAKEUP),
    EYEBROW(SkuBeautyMode.FeatureType.EYE_BROW.toString(), "", true, Functionality.MAKEUP),
    HAIR_COLOR(SkuBeautyMode.FeatureType.HAIR_DYE.toString(), "", true, Functionality.HAIR_COLOR);

    final String categoryId;
    final String subType;
    /**
     * Whether only the SKUs the app offers (its product mask) are listed.
     */
    final boolean filterByProductMask;
    private final Functionality functionality;

    TagType(String categoryId, String subType, boolean filterByProductMask, Functionality functionality) {
        this.categoryId = categoryId;
        this.subType = subType;
        this.filterByProductMask = filterByProductMask;
        this.functionality = functionality;
    }

    /**
     * True while the licence does not grant the type's functionality.
     */
    boolean isUnlicensed() {
        return !PerfectLib.enabledFunctionalities.contains(functionality);
    }
}
