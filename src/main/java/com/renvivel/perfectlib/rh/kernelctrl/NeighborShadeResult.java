/*
 * Mutable result holding, for each direction (lighter, darker, warmer, cooler), an int item index
 * and a float delta-E value. Every field is public and reads 0 until assigned. toString prints all
 * eight fields for logging.
 */
package com.renvivel.perfectlib.rh.kernelctrl;

import com.renvivel.thirdparty.com.google.common.base.MoreObjects;

public final class NeighborShadeResult {
    /**
     * The index and delta fields pair up by direction name; for example, lighter_item_index goes
     * with lighter_item_delta_e.
     */
    public int lighter_item_index;
    public int darker_item_index;
    public int warmer_item_index;
    public int cooler_item_index;

    public float lighter_item_delta_e;
    public float darker_item_delta_e;
    public float warmer_item_delta_e;
    public float cooler_item_delta_e;

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(NeighborShadeResult.class.getSimpleName())
                .add("lighter_item_index", lighter_item_index)
                .add("darker_item_index", darker_item_index)
                .add("warmer_item_index", warmer_item_index)
                .add("cooler_item_index", cooler_item_index)

                .add("lighter_item_delta_e", lighter_item_delta_e)
                .add("darker_item_delta_e", darker_item_delta_e)
                .add("warmer_item_delta_e", warmer_item_delta_e)
                .add("cooler_item_delta_e", cooler_item_delta_e)
                .toString();
    }
}
