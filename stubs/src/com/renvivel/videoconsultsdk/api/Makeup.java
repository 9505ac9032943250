/* Stand-in for the video consultation SDK's API (com.renvivel.videoconsultsdk), not served on Maven Central; see README. */
package com.renvivel.videoconsultsdk.api;

/**
 * A makeup applied in a video call: its SKU type and guid.
 */
public class Makeup {
    public final String type;
    public final String skuGuid;

    public Makeup(String type, String skuGuid) {
        this.type = type;
        this.skuGuid = skuGuid;
    }
}
