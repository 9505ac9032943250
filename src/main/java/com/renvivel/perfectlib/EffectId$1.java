package com.renvivel.perfectlib;

import java.util.function.Supplier;

/**
 * The palette guid of an effect: its SKU item, which a palette is.
 */
final class EffectId$1 implements Supplier<String> {
    private final EffectId effectId;

    EffectId$1(EffectId effectId) {
        this.effectId = effectId;
    }

    @Override
    public String get() {
        return effectId.skuItemGuid;
    }
}
