/* Stand-in for the engine's GPU filters (com.cyberlink.clgpuimage): plain Java that lets the code run; see README. */
package com.cyberlink.clgpuimage;

public class CLYuvToRgbFilter extends GPUImageFilter {
    /**
     * Draws the developer mode label over a frame; NOP draws nothing.
     */
    public static class DeveloperModeLabelFilter {
        public static final DeveloperModeLabelFilter NOP = new DeveloperModeLabelFilter();

        public void onInit() {
        }

        public void onDraw() {
        }

        public void onOutputSizeChanged(int width, int height) {
        }

        public void onDestroy() {
        }
    }
}
