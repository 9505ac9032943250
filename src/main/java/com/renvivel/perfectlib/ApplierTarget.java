package com.renvivel.perfectlib;

/**
 * What makeup is applied to: a {@link MakeupCam} or a {@link PhotoMakeup}.
 */
public interface ApplierTarget {
}
