/* Stand-in for the engine's GPU filters (com.cyberlink.clgpuimage): plain Java that lets the code run; see README. */
package com.cyberlink.clgpuimage;

/**
 * A filter drawn before or after the makeup filter, when enabled.
 */
public class CLMakeupLivePluginFilter extends GPUImageFilter {
    public boolean GetEnabled() {
        return true;
    }
}
