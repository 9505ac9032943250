/* Stand-in for the SDK's makeup engine (its native face tracking and makeup rendering); see README. */
package com.renvivel.perfectlib.makeupcam.camera;

import com.cyberlink.clgpuimage.GPUImageFilter;
import com.cyberlink.clgpuimage.GPUImageRenderer;
import com.cyberlink.clgpuimage.cosmetic.CLMakeupLiveFilter;
import com.renvivel.perfectlib.AccessoryCamWrapper;
import com.renvivel.perfectlib.core.ApplyEffectParams;
import com.renvivel.perfectlib.core.BaseVenus;
import com.renvivel.thirdparty.io.reactivex.functions.Consumer;

/**
 * The live makeup camera of the engine: its controller and filter; GL work runs where the view
 * queues it.
 */
public class MakeupCam {
    private final LiveMakeupCtrl liveMakeupCtrl;
    private final Consumer<Runnable> queueEvent;

    public MakeupCam(BaseVenus venus, GPUImageRenderer renderer, CLMakeupLiveFilter filter, ApplyEffectParams params, boolean fpsMode,
            AccessoryCamWrapper accessoryCam, Consumer<Runnable> queueEvent) {
        this.liveMakeupCtrl = new LiveMakeupCtrl(venus, filter, params.enableNecklace && accessoryCam != null);
        this.queueEvent = queueEvent;
    }

    public LiveMakeupCtrl getLiveMakeupCtrl() {
        return liveMakeupCtrl;
    }

    public GPUImageFilter getFilter() {
        return liveMakeupCtrl.getFilter();
    }

    public void runOnGLThread(Runnable task) {
        try {
            queueEvent.accept(task);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
