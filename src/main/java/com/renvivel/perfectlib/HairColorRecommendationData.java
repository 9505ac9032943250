package com.renvivel.perfectlib;

import java.util.Objects;

/**
 * The input of a hair color recommendation: the survey's answers.
 */
public final class HairColorRecommendationData implements RecommendationData {
    final SurveyAnswer surveyResult;

    public HairColorRecommendationData(SurveyAnswer surveyResult) {
        this.surveyResult = Objects.requireNonNull(surveyResult, "surveyResult can't be null");
    }
}
