/* Stand-in for the SDK's makeup engine (its native face tracking and makeup rendering); see README. */
package com.renvivel.perfectlib.makeupcam.camera;

/**
 * The live parameters of an effect, refreshed from its settings before each frame.
 */
public abstract class LiveParameters {
    final LiveSettingCtrl settingCtrl;

    LiveParameters(LiveSettingCtrl settingCtrl) {
        this.settingCtrl = settingCtrl;
    }

    public void update() {
    }

    public static final class Reshape extends LiveParameters {
        public Reshape(LiveSettingCtrl settingCtrl) {
            super(settingCtrl);
        }
    }

    public static final class Eyebrow extends LiveParameters {
        private final Setting setting = new Setting();

        public Eyebrow(LiveSettingCtrl settingCtrl) {
            super(settingCtrl);
        }

        public Setting getSetting() {
            return setting;
        }

        /**
         * The eyebrow's shape; all neutral while no eyebrow effect is set.
         */
        public static final class Setting {
            public boolean isGoldenRatio;
            public boolean isMatchOriginalThickness;
            public int intensity;
            public int mode;
            public int positionX;
            public int positionY;
            public int thickness;
            public int curvature;
            public int definition;
            public int oversizedRatio;
            public int headLocation;
            public int tailLocation;
        }
    }
}
