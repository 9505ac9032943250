package com.renvivel.perfectlib;

/**
 * How a survey question is answered.
 */
public enum SurveyQuestionType {
    SINGLE_CHOICE,
    MULTIPLE_CHOICE,
    UNKNOWN;

    /**
     * The type named in the survey content: "radiogroup" or "checkbox".
     */
    static SurveyQuestionType a(String type) {
        if ("radiogroup".equals(type)) {
            return SINGLE_CHOICE;
        }
        if ("checkbox".equals(type)) {
            return MULTIPLE_CHOICE;
        }
        return UNKNOWN;
    }
}
