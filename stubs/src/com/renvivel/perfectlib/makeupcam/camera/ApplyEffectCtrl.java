/* Stand-in for the SDK's makeup engine (its native face tracking and makeup rendering); see README. */
package com.renvivel.perfectlib.makeupcam.camera;

import com.renvivel.perfectlib.core.ApplyEffectParams;
import com.renvivel.perfectlib.ymk.model.BeautyMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Turns effect settings into the engine's configurations. The engine draws nothing here, so a
 * configuration changes nothing when applied.
 */
public class ApplyEffectCtrl {
    /**
     * Held while the engine's settings are written.
     */
    public static final Lock VENUS_WRITE_LOCK = new ReentrantLock();
    public static final Set<BeautyMode> ALL_PHOTO_EFFECTS = Collections.unmodifiableSet(EnumSet.complementOf(EnumSet.of(BeautyMode.UNDEFINED)));

    public ApplyEffectCtrl(LiveMakeupCtrlInterface liveMakeupCtrl, int maxFaceCount, Set<BeautyMode> effects, ApplyEffectParams params) {
    }

    /**
     * Turns the effect off.
     */
    public Configuration buildInvalidConfiguration(BeautyMode mode) {
        return new Configuration();
    }

    public static class Configuration {
        private final LookEffects look = new LookEffects();

        public void configure() {
        }

        public LookEffects getLook() {
            return look;
        }
    }

    /**
     * The effects of a look a configuration applied.
     */
    public static final class LookEffects {
        public List<Object> getCachedEffects() {
            return Collections.emptyList();
        }
    }

    /**
     * Several configurations applied as one.
     */
    public static final class ConfigurationWrapper extends Configuration {
        private final List<Configuration> configurations;

        public ConfigurationWrapper(Collection<? extends Configuration> configurations) {
            this.configurations = new ArrayList<>(configurations);
        }

        @Override
        public void configure() {
            for (Configuration configuration : configurations) {
                configuration.configure();
            }
        }
    }

    public static class ConfigurationBuilder {
        public Configuration build() {
            return new Configuration();
        }
    }
}
