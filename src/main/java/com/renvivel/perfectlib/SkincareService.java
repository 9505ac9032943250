/*
 * Parses the skin care service of a licence into a SkincareServiceConfig. PerfectLib.init uses the
 * config to choose SKIN_CARE or SKIN_CARE_HD and to save each setting's feature list to
 * Preferences. A single shared instance does the parsing and holds no state between calls.
 */
package com.renvivel.perfectlib;

import java.util.Collections;
import java.util.List;

/**
 * Reads the skin care service of a licence: each feature of the service names one setting, and
 * its values are that setting's feature names (or "true" for HD).
 */
final class SkincareService {
    private static final SkincareService INSTANCE = new SkincareService();

    private SkincareService() {
    }

    static SkincareService getInstance() {
        return INSTANCE;
    }

    /**
     * Each call builds a fresh config. Features with other names are ignored. If a name appears
     * twice, the later feature overwrites the earlier one. Settings the service lacks keep their
     * defaults: HD off and empty lists.
     */
    SkincareServiceConfig getConfig(ServiceList.Service service) {
        final SkincareServiceConfig config = new SkincareServiceConfig();
        for (ServiceList.Feature feature : service.featureList) {
            switch (feature.featureName) {
                case "hd":
                    // HD is on only when the value list holds exactly the string "true"; "TRUE" or
                    // "1" leaves it off.
                    config.hdSetting.enabled = feature.valueList.contains("true");
                    break;
                case "skin_feature":
                    // Keeps a reference to the feature's own value list.
                    config.featureSetting.features = feature.valueList;
                    break;
                case "skin_type":
                    config.skinTypeSetting.features = feature.valueList;
                    break;
                case "fitzpatrick":
                    config.fitzpatrickSetting.features = feature.valueList;
                    break;
                default:
                    break;
            }
        }
        return config;
    }

    static final class SkincareServiceConfig {
        final HdSetting hdSetting = new HdSetting();
        final SkincareSkinFeature featureSetting = new SkincareSkinFeature();
        final SkincareSkinType skinTypeSetting = new SkincareSkinType();
        final SkincareFitzpatrick fitzpatrickSetting = new SkincareFitzpatrick();
        final SkincareSkinEmulation emulation = new SkincareSkinEmulation();
        final SkincareSkinFeatureLive liveConfig = new SkincareSkinFeatureLive();
    }

    static final class HdSetting {
        /**
         * Set only by getConfig; stays false when the service has no "hd" feature.
         */
        private boolean enabled;

        boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * The default is an empty list, so a setting the service omits saves no features.
     */
    static class FeatureSetting {
        List<String> features = Collections.emptyList();
    }

    static final class SkincareSkinFeature extends FeatureSetting {
    }

    static final class SkincareSkinType extends FeatureSetting {
    }

    static final class SkincareFitzpatrick extends FeatureSetting {
    }

    static final class SkincareSkinEmulation extends FeatureSetting {
    }

    static final class SkincareSkinFeatureLive extends FeatureSetting {
    }
}
