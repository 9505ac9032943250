package com.renvivel.perfectlib;

import java.util.Objects;

/**
 * The input of a hair care recommendation: the hair analysis and the answered survey.
 */
public final class HairCareRecommendationData implements RecommendationData {
    final HairAnalysisData analysisData;
    final SurveyView survey;

    public HairCareRecommendationData(HairAnalysisData analysisData, SurveyView survey) {
        this.analysisData = Objects.requireNonNull(analysisData, "analysisData can't be null");
        this.survey = Objects.requireNonNull(survey, "survey can't be null");
    }
}
