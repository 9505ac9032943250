/*
 * Gson type token for SkincareSettingsResponse, passed by SdkSkinCareRecommendationFactory to its
 * GsonConverter; the parsed type is read from the generic superclass.
 */
package com.renvivel.perfectlib.rh.utility.networkcache;

import com.renvivel.perfectlib.rh.kernelctrl.networktaskmanager.skincare.SkincareSettingsResponse;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;

class SdkSkinCareRecommendationTypeToken extends TypeToken<SkincareSettingsResponse> {

  SdkSkinCareRecommendationTypeToken(ServiceRequestFactories.SdkSkinCareRecommendationFactory owner) {
    this.owner = owner;
  }

  private ServiceRequestFactories.SdkSkinCareRecommendationFactory owner;
}
