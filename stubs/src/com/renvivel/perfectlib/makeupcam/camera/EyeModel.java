/* Stand-in for the SDK's makeup engine (its native face tracking and makeup rendering); see README. */
package com.renvivel.perfectlib.makeupcam.camera;

/**
 * The engine's eye model data; there is none here.
 */
public final class EyeModel {
    public static final byte[] MODEL_DATA = new byte[0];

    private EyeModel() {
    }
}
