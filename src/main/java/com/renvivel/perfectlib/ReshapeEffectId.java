/*
 * Pairs a face reshape with its intensity, clamped once at construction.
 */
package com.renvivel.perfectlib;

/**
 * A face reshape applied, and its intensity.
 */
public final class ReshapeEffectId {
    final ReshapeEffect effect;
    final int intensity;

    ReshapeEffectId(ReshapeEffect effect, int intensity) {
        this.effect = effect;
        // Clamping here means getIntensity stays within -100 to 100 whatever the caller passed.
        this.intensity = effect.getValidIntensity(intensity);
    }

    public ReshapeEffect getEffect() {
        return effect;
    }

    public int getIntensity() {
        return intensity;
    }
}
