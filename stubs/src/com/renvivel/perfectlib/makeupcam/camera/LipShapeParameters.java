/* Stand-in for the SDK's makeup engine (its native face tracking and makeup rendering); see README. */
package com.renvivel.perfectlib.makeupcam.camera;

/**
 * The shape of the lips.
 */
public class LipShapeParameters {
    public LipShapeParameters() {
    }
}
