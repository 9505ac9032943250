/*
 * Two builders, one for nail looks and one for jewelry looks, that each send the caller's
 * messageDigest as a parameter. The reply is wrapped with buildNetworkSingleWithResponseWrapper,
 * so subscribers receive a RequestTask.Response rather than only the parsed body.
 */
package com.renvivel.perfectlib.ph.utility.networkcache;

import com.renvivel.common.network.RequestTask;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.jewelryLook.LookListResponse;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.nailLook.NailLookResponse;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.perfectlib.ymk.utility.networkcache.Factory;
import com.renvivel.thirdparty.io.reactivex.Single;

/**
 * Look list requests that send the digest of the list kept; the server answers 304 when the list
 * is unchanged.
 */
public final class NetworkCache {
    private NetworkCache() {
    }

    /**
     * The nail look list.
     */
    public static final class CacheRequest extends Factory.Builder<RequestTask.Response<NailLookResponse>> {
        /**
         * The digest is passed through as given; the builder neither computes nor checks it.
         */
        private final String messageDigest;

        public CacheRequest(String messageDigest) {
            this.messageDigest = messageDigest;
        }

        @Override
        public Single<RequestTask.Response<NailLookResponse>> build() {
            // NetworkRequestBuilder below differs from this builder only in its address and
            // response type.
            return buildNetworkSingleWithResponseWrapper(getJson(NetworkManager.Uris.getNailLooks(), NailLookResponse.class, "messageDigest", messageDigest));
        }
    }

    /**
     * The jewelry look list.
     */
    public static final class NetworkRequestBuilder extends Factory.Builder<RequestTask.Response<LookListResponse>> {
        private final String messageDigest;

        public NetworkRequestBuilder(String messageDigest) {
            this.messageDigest = messageDigest;
        }

        @Override
        public Single<RequestTask.Response<LookListResponse>> build() {
            return buildNetworkSingleWithResponseWrapper(getJson(NetworkManager.Uris.getJewelryLooks(), LookListResponse.class, "messageDigest", messageDigest));
        }
    }
}
