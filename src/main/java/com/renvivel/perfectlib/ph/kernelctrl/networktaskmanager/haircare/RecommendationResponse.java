package com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.haircare;

import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;

import java.util.Collections;
import java.util.List;

/**
 * The hair care recommendation setting: the survey to show, and the rule and script that turn its
 * answers into products.
 */
public final class RecommendationResponse extends GsonBaseResponse {
    private final Setting result = null;

    public Setting getResult() {
        return result;
    }

    public static final class Setting {
        public final String hairCareSurveyUrl = null;
        public long lastModified;
        /**
         * The rule, as JSON, that the script reads.
         */
        public final String surveyRecommendRule = null;
        public final String recoRuleJS = null;
        private final List<String> productIds = Collections.emptyList();

        public List<String> getProductIds() {
            return productIds;
        }
    }
}
