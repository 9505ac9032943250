package com.renvivel.perfectlib;

import com.renvivel.perfectlib.makeupcam.camera.SkinCare3;

/**
 * This class represents result of frame checking.
 */
public final class SkinCareQualityCheck {

    /**
     * This enumeration represents the quality of lighting.
     */
    public enum LightingQuality {
        /**
         * By default, the lighting is not detected.
         */
        UNKNOWN,
        /**
         * The lighting is too bright, especially around the face.
         */
        OVER_EXPOSED,
        /**
         * The lighting is too dark, especially around the face.
         */
        UNDER_EXPOSED,
        /**
         * The lighting is good but that user stand against the sun.
         */
        BACKLIGHTING,
        /**
         * The lighting is not even.
         */
        UNEVEN,
        /**
         * The lighting is acceptable, you can ignore this message or guide the user to better.
         */
        NORMAL,
        /**
         * The lighting is good.
         */
        GOOD;

    }

    /**
     * This enumeration represents the right face quality
     */
    public enum FaceRightQuality {
        /**
         * The quality is unknown
         */
        UNKNOWN,
        /**
         * The face is right rotated too much, you need to guide the user to turn their heads slightly left.
         */
        BAD,
        /**
         * Good
         */
        GOOD;
    }

    /**
     * This enumeration represents the left face quality
     */
    public enum FaceLeftQuality {
        /**
         * The quality is unknown
         */
        UNKNOWN,
        /**
         * The face is left rotated too much, you need to guide the user to turn their heads slightly right.
         */
        BAD,
        /**
         * Good
         */
        GOOD;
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
        GOOD;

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
        GOOD;
    }

    /**
     * checkResult and lightingReport must be non-null, since the getters read them without checks.
     */
    private final SkinCare3.SkinCareCheckResult checkResult;
    private final SkinCare3.BadLightingReport lightingReport;
    /**
     * Boxed, but unboxed in the left and right face getters, where a null value throws
     * NullPointerException.
     */
    private final Boolean mirrored;
    private final float facePoseDegree;

    SkinCareQualityCheck(SkinCare3.SkinCareCheckResult checkResult, SkinCare3.BadLightingReport lightingReport,
                         Boolean mirrored, float facePoseDegree) {
        this.checkResult = checkResult;
        this.lightingReport = lightingReport;
        this.mirrored = mirrored;
        this.facePoseDegree = facePoseDegree;
    }

    /**
     * @return the quality of face area
     */
    public final FaceAreaQuality getFaceAreaQuality() {
        // Same code mapping as ShadeFinderQualityCheck: 1 is TOO_SMALL, 2 is OUT_OF_BOUNDARY, 3 is
        // GOOD, and anything else is UNKNOWN.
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
    public final FaceFrontalQuality getFaceFrontalQuality() {
        // Only codes 1 and 2 map here; the side codes stored in the same field return UNKNOWN.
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
     * @return the quality of left face
     */
    public final FaceLeftQuality getFaceLeftQuality() {

        // Left and right codes share m_face_frontal_quality. Unmirrored, 4 and 5 mean left BAD and
        // GOOD, and 7 and 8 mean the right side. Mirroring swaps the pairs, so the same code maps
        // to the opposite side.
        if (mirrored) {
            switch (checkResult.m_face_frontal_quality) {
            case 7:
                return FaceLeftQuality.BAD;
            case 8:
                return FaceLeftQuality.GOOD;
            default:
                return FaceLeftQuality.UNKNOWN;
            }
        }

        switch (checkResult.m_face_frontal_quality) {
        case 4:
            return FaceLeftQuality.BAD;
        case 5:
            return FaceLeftQuality.GOOD;
        default:
            return FaceLeftQuality.UNKNOWN;
        }
    }

    /**
     * @return The range of face in degree
     */
    public final float getFacePoseDegree() {
        return facePoseDegree;
    }

    /**
     * @return the quality of right face
     */
    public final FaceRightQuality getFaceRightQuality() {

        // Mirror image of getFaceLeftQuality: mirrored reads 4 and 5 as the right side, unmirrored
        // reads 7 and 8. Other codes, including the frontal codes 1 and 2, give UNKNOWN.
        if (mirrored) {
            switch (checkResult.m_face_frontal_quality) {
            case 4:
                return FaceRightQuality.BAD;
            case 5:
                return FaceRightQuality.GOOD;
            default:
                return FaceRightQuality.UNKNOWN;
            }
        }

        switch (checkResult.m_face_frontal_quality) {
        case 7:
            return FaceRightQuality.BAD;
        case 8:
            return FaceRightQuality.GOOD;
        default:
            return FaceRightQuality.UNKNOWN;
        }
    }

    /**
     * @return the quality of lighting
     */
    public final LightingQuality getLightingQuality() {
        // An invalid report returns UNKNOWN before any ratio is read.
        if (!lightingReport.is_valid) {
            return LightingQuality.UNKNOWN;
        }
        final float backlighting = lightingReport.backlighting;
        final float over_exposure = lightingReport.over_exposure;
        final float under_exposure = lightingReport.under_exposure;
        final float uneven_lighting = lightingReport.uneven_lighting;
        // ratios and qualities are parallel arrays, so any change to the order of one needs the
        // same change in the other.
        final float[] ratios = new float[] { backlighting, over_exposure, under_exposure, uneven_lighting };
        final LightingQuality[] qualities = new LightingQuality[] { LightingQuality.BACKLIGHTING, LightingQuality.OVER_EXPOSED,
                LightingQuality.UNDER_EXPOSED, LightingQuality.UNEVEN };

        // max starts at 0, so a ratio at or below zero never wins, and if none is positive the
        // result is GOOD. On a tie the earlier entry wins because the comparison is strict.
        int maxIndex = 0;
        float max = 0;
        for (int i = 0; i < ratios.length; i++) {
            if (Float.compare(ratios[i], max) > 0) {
                max = ratios[i];
                maxIndex = i;
            }
        }

        // A worst ratio under 0.15 is GOOD, under 0.4 is NORMAL, and otherwise returns its
        // category. For example, {0.1, 0.3, 0.05, 0.2} gives NORMAL and {0.5, 0.1, 0.6, 0.0} gives
        // UNDER_EXPOSED.
        if (max < 0.15f) {
            return LightingQuality.GOOD;
        } else if (max < 0.4f) {
            return LightingQuality.NORMAL;
        } else {
            return qualities[maxIndex];
        }
    }
}
