/*
 * Lists compile-time switches that are all true. As static final boolean constants, they are
 * inlined into the classes that use them, so changing one means recompiling those classes too.
 */
package com.renvivel.perfectlib.internal;

/**
 * Which of the SDK's modules this build includes.
 */
public final class ModuleConfig {
    public static final boolean SUPPORT_FACE_TRACKING = true;
    public static final boolean SUPPORT_SHADE_FINDER = true;
    public static final boolean SUPPORT_SKIN_CARE_3 = true;
    public static final boolean SUPPORT_MAKEUP = true;
    public static final boolean SUPPORT_HAIR_CARE = true;
    public static final boolean SUPPORT_HAND = true;
    public static final boolean SUPPORT_ACCESSORY = true;

    private ModuleConfig() {
    }
}
