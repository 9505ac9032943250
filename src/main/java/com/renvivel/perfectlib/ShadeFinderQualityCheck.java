package com.renvivel.perfectlib;

import com.renvivel.perfectlib.makeupcam.camera.SkinCare3;

/**
 * This class represents result of frame checking.
 */
public final class ShadeFinderQualityCheck {

    /**
     * This enumeration represents the quality of lighting.
     */
    public enum LightingQuality {
        /**
         * The quality is unknown
         */
        UNKNOWN,
        /**
         * The lighting is too dark.
         */
        DARK,
        /**
         * The lighting is acceptable, you can ignore this message or guide the user to better.
         */
        NORMAL,
        /**
         * The lighting is good.
         */
        GOOD,
        /**
         * The lighting is not even.
         */
        UNEVEN
    }

    /**
     * This enumeration represents the quality of frontal face
     */
    public enum FaceFrontalQuality {
        /**
         * The quality is unknown
         */
        UNKNOWN,
        /**
         * The face is tilted, you need to guide the user to place the face towards the camera
         */
        BAD,
        /**
         * Good
         */
        GOOD
    }

    /**
     * This enumeration represents the quality of face area
     */
    public enum FaceAreaQuality {
        /**
         * The quality is unknown
         */
        UNKNOWN,
        /**
         * The face area is too small. You need to guide the user to move close to the camera
         */
        TOO_SMALL,
        /**
         * One or more landmark is out of the camera frame. You need to guide the user to place their face inside the circle of camera frame.
         */
        OUT_OF_BOUNDARY,
        /**
         * Good
         */
        GOOD
    }

    /**
     * Raw result holding integer quality codes. It must be non-null, since every getter reads it
     * without a check.
     */
    private final SkinCare3.SkinCareCheckResult checkResult;

    ShadeFinderQualityCheck(SkinCare3.SkinCareCheckResult checkResult) {
        this.checkResult = checkResult;
    }

    /**
     * @return the quality of face area
     */
    public final FaceAreaQuality getFaceAreaQuality() {
        // Codes 1 to 3 map to TOO_SMALL, OUT_OF_BOUNDARY and GOOD; 0 and any other value give
        // UNKNOWN. The mapping is written out, so reordering enum constants does not change
        // results.
        switch (checkResult.m_face_area_quality) {
        case 1:
            return FaceAreaQuality.TOO_SMALL;
        case 2:
            return FaceAreaQuality.OUT_OF_BOUNDARY;
        case 3:
            return FaceAreaQuality.GOOD;
        default:
            return FaceAreaQuality.UNKNOWN;
        }
    }

    /**
     * @return the quality of frontal face
     */
    public final FaceFrontalQuality getFrontalFaceQuality() {
        // Code 1 is BAD and 2 is GOOD; anything else, including 0, is UNKNOWN.
        switch (checkResult.m_face_frontal_quality) {
        case 1:
            return FaceFrontalQuality.BAD;
        case 2:
            return FaceFrontalQuality.GOOD;
        default:
            return FaceFrontalQuality.UNKNOWN;
        }
    }

    /**
     * @return the quality of lighting
     */
    public final LightingQuality getLightingQuality() {
        // Codes 1 to 4 map to DARK, NORMAL, GOOD and UNEVEN in that order; other values give
        // UNKNOWN.
        switch (checkResult.m_lighting_quality) {
        case 1:
            return LightingQuality.DARK;
        case 2:
            return LightingQuality.NORMAL;
        case 3:
            return LightingQuality.GOOD;
        case 4:
            return LightingQuality.UNEVEN;
        default:
            return LightingQuality.UNKNOWN;
        }
    }

    /**
     * @return if all quality is known then return true, otherwise return false
     */
    public final boolean isValid() {
        // Tests only for non-zero codes. A code outside the mapped ranges, such as area code 5,
        // therefore counts here even though its getter returns UNKNOWN.
        return checkResult.m_face_frontal_quality != 0
                && checkResult.m_face_area_quality != 0
                && checkResult.m_lighting_quality != 0;
    }
}
