/* Stand-in for the SDK's makeup engine (its native face tracking and makeup rendering); see README. */
package com.renvivel.perfectlib.makeupcam.camera;

import android.content.Context;

import com.cyberlink.clgpuimage.cosmetic.GPUImageBackgroundFilter;
import com.renvivel.perfectlib.core.BaseVenus;

/**
 * Draws the background effects; keeps the payload set and draws nothing.
 */
public class BackgroundCtrl {
    private BackgroundPayload payload;

    private BackgroundCtrl() {
    }

    public static BackgroundCtrl create(Context context, BaseVenus venus, GPUImageBackgroundFilter background, GPUImageBackgroundFilter foreground,
            boolean isPhoto, Object lock) {
        return new BackgroundCtrl();
    }

    public void setPayload(BackgroundPayload payload) {
        this.payload = payload;
    }

    public void apply() {
    }

    public void onFrameProcessed() {
    }
}
