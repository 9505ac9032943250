/*
 * One builder that requests the tags of a given type, sending both the type and the caller's
 * messageDigest. It returns the wrapped RequestTask.Response, so the caller sees more of the reply
 * than the parsed TaggingResponse alone.
 */
package com.renvivel.perfectlib.ph.utility.networkcache;

import com.renvivel.common.network.RequestTask;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.tagging.TaggingResponse;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.perfectlib.ymk.utility.networkcache.Factory;
import com.renvivel.thirdparty.io.reactivex.Single;

/**
 * The tags of a kind; the server answers 304 when the digest names the tags it has.
 */
public final class NetworkCacheRequest {
    private NetworkCacheRequest() {
    }

    public static final class Builder extends Factory.Builder<RequestTask.Response<TaggingResponse>> {
        private final String type;
        private final String messageDigest;

        public Builder(String type, String messageDigest) {
            this.type = type;
            this.messageDigest = messageDigest;
        }

        @Override
        public Single<RequestTask.Response<TaggingResponse>> build() {
            // Parameters go as name-value pairs, "type" first and then "messageDigest".
            return buildNetworkSingleWithResponseWrapper(getJson(NetworkManager.Uris.getTagging(), TaggingResponse.class, "type", type, "messageDigest", messageDigest));
        }
    }
}
