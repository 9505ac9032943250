/* Stand-in for the engine's GPU filters (com.cyberlink.clgpuimage): plain Java that lets the code run; see README. */
package com.cyberlink.clgpuimage;

/**
 * A filter that draws beauty effects, with how it smooths skin.
 */
public interface IBeautyFilter2 extends IBeautyFilter {
    enum FilterType {
        ENABLE_SMOOTH,
        LIVE_SMOOTH
    }
}
