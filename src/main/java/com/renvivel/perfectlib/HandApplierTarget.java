package com.renvivel.perfectlib;

/**
 * What hand try-ons (nails, rings, bracelets, watches) are applied to: a {@link HandCam} or a
 * {@link PhotoHandAr}.
 */
public interface HandApplierTarget {
}
