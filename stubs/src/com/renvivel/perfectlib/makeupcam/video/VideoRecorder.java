/* Stand-in for the SDK's video recording and capture (camera frames encoded by the engine); see README. */
package com.renvivel.perfectlib.makeupcam.video;

import com.cyberlink.clgpuimage.CLMakeupLivePluginFilter;

/**
 * Records the makeup camera's frames into a video. There is no encoder here: nothing is recorded
 * and no frame is reported.
 */
public class VideoRecorder {
    private final CLMakeupLivePluginFilter recordingFilter = new CLMakeupLivePluginFilter();
    private volatile boolean recording;

    /**
     * Told of each frame encoded: its time in microseconds and the bytes muxed so far.
     */
    public interface Callback {
        void onFrameEncoded(long framePtsInUs, long muxedByteSize);
    }

    public VideoRecorder(String watermarkImagePath) {
    }

    public CLMakeupLivePluginFilter getRecordingFilter() {
        return recordingFilter;
    }

    public void onCameraFrame() {
    }

    public void start(String filePath, int width, int height, int bitRate, int frameRate) {
        recording = true;
    }

    public void setCallback(Callback callback) {
    }

    public void stop() {
        recording = false;
    }
}
