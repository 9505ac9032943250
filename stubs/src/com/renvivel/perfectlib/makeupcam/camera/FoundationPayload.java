/* Stand-in for the SDK's makeup engine (its native face tracking and makeup rendering); see README. */
package com.renvivel.perfectlib.makeupcam.camera;

/**
 * What a foundation (skin toner) effect draws; -1000 where unset.
 */
public class FoundationPayload {
    public int glowIntensity = -1000;
    public int smoothIntensity = -1000;
}
