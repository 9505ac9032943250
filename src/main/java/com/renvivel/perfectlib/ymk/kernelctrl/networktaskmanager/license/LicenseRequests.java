/*
 * Asks the licence endpoint which services the app may use for a given user id.
 */
package com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.license;

import com.renvivel.common.network.RequestTask;
import com.renvivel.common.network.ResponseConverter;
import com.renvivel.common.utility.HttpRequest;
import com.renvivel.perfectlib.ServiceList;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.HttpRequestProviderAppender;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;
import com.renvivel.perfectlib.ymk.utility.networkcache.Factory;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;
import com.renvivel.thirdparty.io.reactivex.Single;

import java.util.List;

public final class LicenseRequests {
    private LicenseRequests() {
    }

    /**
     * The services the licence server grants this app; a refusal (any status but 2xx) fails.
     */
    public static Single<List<ServiceList.Service>> query(String userId) {
        // The provider runs only when the task executes, so the URL, common parameters and userId
        // are read then; the JSON body is parsed into a ServiceList, buildNetworkSingle keeps only
        // that result, and map emits its services list. In RxJava a null services list makes map
        // fail with a NullPointerException instead of emitting.
        return Factory.Builder.buildNetworkSingle(new RequestTask.Builder<>(new HttpRequestProviderAppender(() -> {
            final HttpRequest req = new HttpRequest(NetworkManager.Uris.getLicense());
            NetworkManager.appendHeaderInfos(req);
            req.addPara("userId", userId);
            return req;
        }), new ResponseConverter.GsonConverter<>(GsonBaseResponse.GSON, new TypeToken<ServiceList>() {}))).map(list -> list.services);
    }
}
