/*
 * Holds mutable switches for which effect models to load, plus the paths of model files, all as
 * public fields read and written directly. Every switch starts enabled except
 * enableFoundationOnly, and every path starts as an empty string. copyFrom overwrites all sixteen
 * fields from another instance, so one instance can take on another's settings without the two
 * sharing state.
 */
package com.renvivel.perfectlib.core;

/**
 * Which effects a makeup camera or photo loads models for, and the model files found.
 */
public final class ApplyEffectParams {
    public boolean enableMakeup = true;
    /**
     * Starts false, unlike the other switches, because a boolean field with no initializer
     * defaults to false.
     */
    public boolean enableFoundationOnly;
    public boolean enableFunSticker = true;
    public boolean enableDetailedReshape = true;
    public boolean enableCubeEyewear = true;
    public boolean enableReal3DEyewear = true;
    public boolean enableEarrings = true;
    public boolean enableHairDye = true;
    public boolean enableBackground = true;
    public boolean enableNecklace = true;
    public String eyeshadowHdrFilePath = "";
    public String eyeshadowPngFilePath = "";
    public String defaultEyewearOccluderFilePath = "";
    public String defaultOccluderFilePath = "";
    public String defaultNecklaceOccluderFilePath1 = "";
    public String defaultNecklaceOccluderFilePath2 = "";

    /**
     * Field-by-field copy; a null other throws NullPointerException on the first read, before any
     * field changes.
     */
    public void copyFrom(ApplyEffectParams other) {
        enableMakeup = other.enableMakeup;
        enableFoundationOnly = other.enableFoundationOnly;
        enableFunSticker = other.enableFunSticker;
        enableDetailedReshape = other.enableDetailedReshape;
        enableCubeEyewear = other.enableCubeEyewear;
        enableReal3DEyewear = other.enableReal3DEyewear;
        enableEarrings = other.enableEarrings;
        enableHairDye = other.enableHairDye;
        enableBackground = other.enableBackground;
        enableNecklace = other.enableNecklace;
        eyeshadowHdrFilePath = other.eyeshadowHdrFilePath;
        eyeshadowPngFilePath = other.eyeshadowPngFilePath;
        defaultEyewearOccluderFilePath = other.defaultEyewearOccluderFilePath;
        defaultOccluderFilePath = other.defaultOccluderFilePath;
        defaultNecklaceOccluderFilePath1 = other.defaultNecklaceOccluderFilePath1;
        defaultNecklaceOccluderFilePath2 = other.defaultNecklaceOccluderFilePath2;
    }
}
