/* Stand-in for the engine's GPU filters (com.cyberlink.clgpuimage): plain Java that lets the code run; see README. */
package com.cyberlink.clgpuimage;

/**
 * Reads a drawn frame back; there is none here, so the frame read is empty.
 */
public class GetFrameInfoFilter extends GPUImageFilter {
    public enum CaptureFrameType {
        NONE,
        CAPTURE_SOURCE,
        CAPTURE_AFTER_MAKEUP_FILTERS,
        CAPTURE_BOTH
    }

    /**
     * A frame read back: its pixels and size.
     */
    public static class CapturedFrameInformation {
        public byte[] data = new byte[0];
        public int width;
        public int height;
    }

    public void SetCameraRotation(int rotation) {
    }

    public void SetRotation(int rotation) {
    }

    public CapturedFrameInformation GetFrame() {
        return new CapturedFrameInformation();
    }
}
