package com.renvivel.perfectlib;

import java.util.List;

/**
 * The colours (ARGB) of a shade.
 */
public final class VtoPalette {
    private final List<Integer> colors;

    VtoPalette(List<Integer> colors) {
        this.colors = colors;
    }

    public List<Integer> getColors() {
        return colors;
    }
}
