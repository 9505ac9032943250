/*
 * One request builder that fetches the hair color app setting, sending no parameters, and yields
 * it as a Single of GetHairColorAppSettingResponse.
 */
package com.renvivel.perfectlib.ph.utility.networkcache;

import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.haircolor.GetHairColorAppSettingResponse;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.perfectlib.ymk.utility.networkcache.Factory;
import com.renvivel.thirdparty.io.reactivex.Single;

public final class NetworkCacheRequests {
    private NetworkCacheRequests() {
    }

    public static final class GetHairColorAppSettingBuilder extends Factory.Builder<GetHairColorAppSettingResponse> {
        @Override
        public Single<GetHairColorAppSettingResponse> build() {
            // The plain buildNetworkSingle is used, not the response-wrapper variant, so
            // subscribers get only the parsed body.
            return buildNetworkSingle(getJson(NetworkManager.Uris.getHairColorAppSetting(), GetHairColorAppSettingResponse.class));
        }
    }
}
