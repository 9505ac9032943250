/* Stand-in for the SDK's makeup engine (its native face tracking and makeup rendering); see README. */
package com.renvivel.perfectlib.makeupcam.camera;

/**
 * An earring chain's physics settings.
 */
public class EarringChainSettings {
    public EarringChainSettings() {
    }
}
