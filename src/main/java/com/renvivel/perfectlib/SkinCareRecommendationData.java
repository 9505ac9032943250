package com.renvivel.perfectlib;

import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

/**
 * Represent data needed for a skin care recommendation.
 */
public final class SkinCareRecommendationData implements RecommendationData {

    final List<SkinAnalysisData> skinAnalysisDataList;
    final int skinAge;
    private int surveyIndex;
    final SurveyAnswer surveyAnswer;

    /**
     * create instance of {@link SkinCareRecommendationData} from {@link SkinAnalysisData} ,skin age ,survey
     * index and {@link SurveyAnswer}.
     * @param skinAnalysisDataList Skin analysis data list, use for create recommendation data
     * @param skinAge skin age , use for create recommendation data
     * @param surveyIndex survey index , use for create recommendation data
     * @param surveyAnswer survey answer , use for create recommendation data
     * @throws NullPointerException if skinAnalysisDataList is null
     * @see SurveyAnswer
     * @see SkinAnalysisData
     */
    public SkinCareRecommendationData(List<SkinAnalysisData> skinAnalysisDataList, int skinAge, int surveyIndex,
                                      SurveyAnswer surveyAnswer) {
        // Copied into an immutable list, so later changes to the caller's list are not seen. A
        // null list or a null element throws NullPointerException.
        this.skinAnalysisDataList = ImmutableList.copyOf(Objects.requireNonNull(skinAnalysisDataList, "skinAnalysisData can't be null"));
        // surveyAnswer may be null, and skinAge and surveyIndex are not range checked; all are
        // stored as given.
        this.surveyAnswer = surveyAnswer;
        this.skinAge = skinAge;
        this.surveyIndex = surveyIndex;
    }
}
