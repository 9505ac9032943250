/* Stand-in for the engine's GPU filters (com.cyberlink.clgpuimage): plain Java that lets the code run; see README. */
package com.cyberlink.clgpuimage;

/**
 * A filter that draws beauty effects.
 */
public interface IBeautyFilter {
}
