package com.renvivel.perfectlib;

import java.util.function.Supplier;

/**
 * The pattern guid of an effect: its sub item, the pattern its palette is drawn in.
 */
final class EffectId$2 implements Supplier<String> {
    private final EffectId effectId;

    EffectId$2(EffectId effectId) {
        this.effectId = effectId;
    }

    @Override
    public String get() {
        return effectId.subItemGuid;
    }
}
