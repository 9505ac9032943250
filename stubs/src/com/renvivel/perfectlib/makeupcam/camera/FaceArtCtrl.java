/* Stand-in for the SDK's makeup engine (its native face tracking and makeup rendering); see README. */
package com.renvivel.perfectlib.makeupcam.camera;

import android.content.Context;

import com.cyberlink.clgpuimage.cosmetic.CLMakeupLiveFilter;
import com.renvivel.perfectlib.core.BaseVenus;

/**
 * Draws face art (fun stickers); none is active here.
 */
public class FaceArtCtrl {
    private FaceArtCtrl() {
    }

    public static FaceArtCtrl create(Context context, BaseVenus venus, CLMakeupLiveFilter filter, Object lock) {
        return new FaceArtCtrl();
    }

    public boolean isActive() {
        return false;
    }

    public boolean[] getActiveFaces() {
        return new boolean[0];
    }
}
