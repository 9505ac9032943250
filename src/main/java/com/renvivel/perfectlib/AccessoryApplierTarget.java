package com.renvivel.perfectlib;

/**
 * What accessory try-ons (necklaces) are applied to: an {@link AccessoryCam} or a
 * {@link PhotoAccessoryAr}.
 */
public interface AccessoryApplierTarget {
}
