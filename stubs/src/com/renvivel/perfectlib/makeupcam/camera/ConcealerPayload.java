/* Stand-in for the SDK's makeup engine (its native face tracking and makeup rendering); see README. */
package com.renvivel.perfectlib.makeupcam.camera;

import com.cyberlink.clgpuimage.cosmetic.CLMakeupLiveConcealerFilter;

/**
 * What a concealer effect draws.
 */
public class ConcealerPayload {
    public int colorUnderEyeIntensity;
    public int coverageLevel;
    public CLMakeupLiveConcealerFilter.ConcealerMode mode = CLMakeupLiveConcealerFilter.ConcealerMode.CONCEALER_MODE_SPOT_DARK_CIRCLE;
}
