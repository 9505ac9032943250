/* Stand-in for the engine's GPU filters (com.cyberlink.clgpuimage): plain Java that lets the code run; see README. */
package com.cyberlink.clgpuimage;

/**
 * How far a frame is turned to be drawn upright.
 */
public enum Rotation {
    NORMAL,
    ROTATION_90,
    ROTATION_180,
    ROTATION_270;

    /**
     * The rotation of the degrees: 90 gives ROTATION_90.
     */
    public static Rotation fromInt(int degrees) {
        return values()[((degrees % 360 + 360) % 360) / 90];
    }
}
