package com.renvivel.perfectlib;

/**
 * How an effect is applied; DEFAULT applies it as its template says.
 */
public final class EffectConfig {
    public static final EffectConfig DEFAULT = new EffectConfig();

    private EffectConfig() {
    }
}
