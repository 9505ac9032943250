package com.renvivel.perfectlib.makeupcam.camera;

/**
 * The skin care engine's reports.
 */
public final class SkinCare3 {
    private SkinCare3() {
    }

    /**
     * Face checks of a frame; 0 is unknown in each.
     */
    public static final class SkinCareCheckResult {
        public int m_face_area_quality;
        public int m_face_frontal_quality;
        public int m_lighting_quality;

        public SkinCareCheckResult() {
        }

        public SkinCareCheckResult(SkinCareCheckResult other) {
            m_face_area_quality = other.m_face_area_quality;
            m_face_frontal_quality = other.m_face_frontal_quality;
            m_lighting_quality = other.m_lighting_quality;
        }
    }

    /**
     * How much of the face each lighting fault covers, from 0 to 1.
     */
    public static final class BadLightingReport {
        public boolean is_valid;
        public float backlighting;
        public float over_exposure;
        public float under_exposure;
        public float uneven_lighting;

        public BadLightingReport() {
        }

        public BadLightingReport(BadLightingReport other) {
            is_valid = other.is_valid;
            backlighting = other.backlighting;
            over_exposure = other.over_exposure;
            under_exposure = other.under_exposure;
            uneven_lighting = other.uneven_lighting;
        }
    }

    public static final class OverallReport {
        public int overallScore;
        public int skinAge;
    }

    /**
     * One feature's score: the engine is told the feature and fills the scores.
     */
    public static final class SkinFeatureReport {
        public String engineFeature;
        public int uiScore;
        public float rawScore;
    }
}
