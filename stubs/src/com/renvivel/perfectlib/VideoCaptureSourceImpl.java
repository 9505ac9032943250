/* Stand-in for the SDK's video recording and capture (camera frames encoded by the engine); see README. */
package com.renvivel.perfectlib;

import com.cyberlink.clgpuimage.CLMakeupLivePluginFilter;

/**
 * A source of the makeup camera's frames for a video call; its filter would read the drawn frames.
 */
final class VideoCaptureSourceImpl {
    final CaptureFilter filter = new CaptureFilter();

    static final class CaptureFilter extends CLMakeupLivePluginFilter {
        private volatile boolean frontCamera;

        void setFrontCamera(boolean frontCamera) {
            this.frontCamera = frontCamera;
        }
    }
}
