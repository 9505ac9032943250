package com.renvivel.perfectlib.ymk.model;

/**
 * The kind of item within a beauty mode.
 */
public enum ItemSubType {
    NONE(BeautyMode.UNDEFINED, "");

    /**
     * The mode the sub type belongs to.
     */
    public final BeautyMode primaryType;
    private final String key;

    ItemSubType(BeautyMode primaryType, String key) {
        this.primaryType = primaryType;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * The mode's sub type of the key, or NONE.
     */
    public static ItemSubType of(BeautyMode beautyMode, String key) {
        for (ItemSubType subType : values()) {
            if (subType.primaryType == beautyMode && subType.key.equalsIgnoreCase(key)) {
                return subType;
            }
        }
        return NONE;
    }
}
