/*
 * Fetches the custom-feature endpoint with only the common parameters, parsing the JSON into
 * MakeupFeatureQuery and keeping the whole RequestTask.Response, not just its result.
 * ShadeFinderRequests.queryCustomFeatures calls the same URL but parses it into
 * CustomFeatureResponse.
 */
package com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.makeup;

import com.renvivel.common.network.RequestTask;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.perfectlib.ymk.utility.networkcache.Factory;
import com.renvivel.thirdparty.io.reactivex.Single;

/**
 * The SDK server's makeup feature requests.
 */
public final class MakeupFeatureApi {
    private MakeupFeatureApi() {
    }

    public static Single<RequestTask.Response<MakeupFeatureQuery>> queryCustomFeature() {
        return Factory.Builder.buildNetworkSingleWithResponseWrapper(Factory.Builder.getJson(NetworkManager.Uris.getCustomFeature(), MakeupFeatureQuery.class));
    }
}
