/* Stand-in for the SDK's makeup engine (its native face tracking and makeup rendering); see README. */
package com.renvivel.perfectlib.jniproxy;

/**
 * The live makeup engine's limits.
 */
public class CUIMakeupLive {
    public static int GetMaxDetectedFaceCount() {
        return 1;
    }
}
