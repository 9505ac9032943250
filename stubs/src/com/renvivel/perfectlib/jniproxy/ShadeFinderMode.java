/* Stand-in for the shade finder / skin care native engine (jniproxy): plain Java that lets the code run; see README. */
package com.renvivel.perfectlib.jniproxy;

public enum ShadeFinderMode {
    SHADE_FINDER_WITHOUT_CALIBRATION_V4,
    SHADE_FINDER_WITHOUT_CALIBRATION_V4_FACE_ATTRIBUTE,
    SHADE_FINDER_LV_SHADE_DETECT
}
