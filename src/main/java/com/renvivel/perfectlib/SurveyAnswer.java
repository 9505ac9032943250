package com.renvivel.perfectlib;

import com.renvivel.common.gson.GsonHelper;

import java.util.Map;

/**
 * Answers to a survey form: each question id with its chosen option ids.
 */
public final class SurveyAnswer {
    private final Map<String, ?> answers;

    public SurveyAnswer(Map<String, ?> answers) {
        this.answers = answers;
    }

    final String toJson() {
        return GsonHelper.GSON.toJson(answers);
    }
}
