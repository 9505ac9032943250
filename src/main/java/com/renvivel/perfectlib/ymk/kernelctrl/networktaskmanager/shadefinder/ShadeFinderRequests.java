/*
 * Builds two SDK server requests, each wrapped by Factory.Builder into a Single that runs on the
 * io scheduler once subscribed and emits the full RequestTask.Response. Both providers create the
 * HttpRequest when the task runs, so the common parameters and the country are taken at that
 * moment rather than when the Single was created.
 */
package com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.shadefinder;

import com.renvivel.common.network.RequestTask;
import com.renvivel.common.network.ResponseConverter;
import com.renvivel.common.utility.HttpRequest;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.HttpRequestProviderAppender;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;
import com.renvivel.perfectlib.ymk.utility.SettingHelper;
import com.renvivel.perfectlib.ymk.utility.networkcache.Factory;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;
import com.renvivel.thirdparty.io.reactivex.Single;

public final class ShadeFinderRequests {
    private ShadeFinderRequests() {
    }

    /**
     * Same URL as MakeupFeatureApi.queryCustomFeature, but parsed into CustomFeatureResponse,
     * which reads only the brand.
     */
    public static Single<RequestTask.Response<CustomFeatureResponse>> queryCustomFeatures() {
        return Factory.Builder.buildNetworkSingleWithResponseWrapper(new RequestTask.Builder<>(new HttpRequestProviderAppender(() -> {
            final HttpRequest req = new HttpRequest(NetworkManager.Uris.getCustomFeature());
            NetworkManager.appendHeaderInfos(req);
            return req;
        }), new ResponseConverter.GsonConverter<>(GsonBaseResponse.GSON, new TypeToken<CustomFeatureResponse>() {})));
    }

    public static Single<RequestTask.Response<ShadeFinderSettingResponse>> queryDetectionMode() {
        return Factory.Builder.buildNetworkSingleWithResponseWrapper(new RequestTask.Builder<>(new HttpRequestProviderAppender(() -> {
            final HttpRequest req = new HttpRequest(NetworkManager.Uris.getShadeFinderSetting());
            NetworkManager.appendHeaderInfos(req);
            // The country is read when the task runs and sent upper-cased under the name country:
            // a stored us is sent as US.
            SettingHelper.setupCountry(req, "country");
            return req;
        }), new ResponseConverter.GsonConverter<>(GsonBaseResponse.GSON, new TypeToken<ShadeFinderSettingResponse>() {})));
    }
}
