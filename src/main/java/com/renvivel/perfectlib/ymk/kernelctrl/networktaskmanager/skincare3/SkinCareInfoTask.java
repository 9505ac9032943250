/*
 * Requests the skin-care info endpoint with only the common platform and SDK version parameters
 * and parses the JSON into SkinCareInfoResponse. Nothing is sent until the returned Single is
 * subscribed; it then runs on the io scheduler and emits the whole response wrapper, so callers
 * read the parsed body through it.
 */
package com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.skincare3;

import com.renvivel.common.network.RequestTask;
import com.renvivel.common.network.ResponseConverter;
import com.renvivel.common.utility.HttpRequest;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.HttpRequestProviderAppender;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;
import com.renvivel.perfectlib.ymk.utility.networkcache.Factory;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;
import com.renvivel.thirdparty.io.reactivex.Single;

public final class SkinCareInfoTask {
    private SkinCareInfoTask() {
    }

    public static Single<RequestTask.Response<SkinCareInfoResponse>> query() {
        return Factory.Builder.buildNetworkSingleWithResponseWrapper(new RequestTask.Builder<>(new HttpRequestProviderAppender(() -> {
            final HttpRequest req = new HttpRequest(NetworkManager.Uris.getSkinCareInfo());
            NetworkManager.appendHeaderInfos(req);
            return req;
        }), new ResponseConverter.GsonConverter<>(GsonBaseResponse.GSON, new TypeToken<SkinCareInfoResponse>() {})));
    }
}
