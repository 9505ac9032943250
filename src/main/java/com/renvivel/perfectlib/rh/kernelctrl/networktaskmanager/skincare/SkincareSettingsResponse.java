/*
 * Gson model for the skincare settings reply: result carries a lastModified stamp, which is -1
 * when absent, and a BaseUrls block of three URL strings that default to empty. The baseURLs field
 * stays null unless the reply includes that object, so callers need to check it before reading the
 * URLs.
 */
package com.renvivel.perfectlib.rh.kernelctrl.networktaskmanager.skincare;

import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;

public final class SkincareSettingsResponse extends GsonBaseResponse {
    public final static class SettingsResult {
        public static final class BaseUrls {
            public final String surveyContentUrl;
            public final String surveyZipUrl;
            public final String recommendationSettingUrlV2;

            // Defaults are set here so that values filled in by Gson are not replaced by inlined constants.
            public BaseUrls() {
                surveyContentUrl = "";
                surveyZipUrl = "";
                recommendationSettingUrlV2 = "";
            }
        }

        public final SettingsResult.BaseUrls baseURLs = null;
        public final long lastModified;

        public SettingsResult() {
            lastModified = -1L;
        }
    }

    public final SkincareSettingsResponse.SettingsResult result = null;
}
