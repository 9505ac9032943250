package com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.haircolor;

import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;

/**
 * The hair color survey setting: the survey to show, and the rule and script that turn its answers
 * into SKUs.
 */
public final class GetHairColorAppSettingResponse extends GsonBaseResponse {
    public final AppSetting result = null;

    public static final class AppSetting {
        public final String surveyUrl = null;
        public long lastModified;
        public final String surveyRecommendRule = null;
        public final String recommendedRuleJS = null;
    }
}
