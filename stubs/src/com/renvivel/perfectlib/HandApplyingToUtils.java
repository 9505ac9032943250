/* Stand-in for the SDK's check that a hand target can be drawn on (the hand AR engine); see README. */
package com.renvivel.perfectlib;

final class HandApplyingToUtils {
    private HandApplyingToUtils() {
    }

    /**
     * Throws IllegalStateException when the target is released.
     */
    static void handApplyingToCheck(HandApplierTarget target) {
        if (target instanceof HandCam) {
            ((HandCam) target).assertNotReleased();
        } else if (target instanceof PhotoHandAr) {
            ((PhotoHandAr) target).validateState();
        }
    }
}
