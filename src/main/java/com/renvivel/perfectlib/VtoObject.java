package com.renvivel.perfectlib;

import com.renvivel.common.PfCommons;

import java.util.Collections;
import java.util.List;

/**
 * What a SKU item shows when tried on: its palettes.
 */
public final class VtoObject {
    public interface Callback<T> {
        void onSuccess(List<T> values);

        void onFailure(Throwable throwable);
    }

    private final List<VtoPalette> palettes;

    VtoObject(List<Integer> colors) {
        this.palettes = Collections.singletonList(new VtoPalette(colors));
    }

    /**
     * The palettes, on the main thread.
     */
    public void getPalettes(Callback<VtoPalette> callback) {
        PfCommons.post(() -> callback.onSuccess(palettes));
    }
}
