/* Stand-in for the video consultation SDK's API (com.renvivel.videoconsultsdk), not served on Maven Central; see README. */
package com.renvivel.videoconsultsdk.api;

import java.util.List;
import java.util.Map;

/**
 * The makeup side of a video call: what the peer asks to apply, and what this side supports.
 */
public interface MakeupVideoSource {
    void clearAllEffectsWithoutSkinSmooth(ProgressResultCallback<Void, Throwable> callback);

    void clearEffect(String type, String subType, ProgressResultCallback<Void, Throwable> callback);

    void downloadAndApplyLookGuid(String lookGuid, ProgressResultCallback<Void, Throwable> callback);

    void downloadAndApplySkuGuid(String productGuid, String skuGuid, String paletteGuid, String patternGuid, ProgressResultCallback<Void, Throwable> callback);

    void getCurrentMakeups(ProgressResultCallback<List<Makeup>, Throwable> callback);

    void getEffectNameWithSkuGuid(String skuGuid, ProgressResultCallback<List<String>, Throwable> callback);

    String getMakeupVer();

    List<String> getPeerSupportedFeatures(List<String> peerSupportedSkuTypes, String peerMakeupVer);

    Map<String, Integer> getSupportedFeaturesWithProtocolVer();
}
