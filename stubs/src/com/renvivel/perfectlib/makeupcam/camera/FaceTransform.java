/* Stand-in for the SDK's makeup engine (its native face tracking and makeup rendering); see README. */
package com.renvivel.perfectlib.makeupcam.camera;

/**
 * The transform of a face in a frame.
 */
public class FaceTransform {
    public FaceTransform() {
    }
}
