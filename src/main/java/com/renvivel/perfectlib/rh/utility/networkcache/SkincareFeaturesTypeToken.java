/*
 * Gson type token for SkincareFeaturesResponse, passed by SkincareFeaturesFactory to its
 * GsonConverter; the parsed type comes from the generic superclass.
 */
package com.renvivel.perfectlib.rh.utility.networkcache;

import com.renvivel.perfectlib.rh.kernelctrl.networktaskmanager.skincare.SkincareFeaturesResponse;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;

class SkincareFeaturesTypeToken extends TypeToken<SkincareFeaturesResponse> {

  SkincareFeaturesTypeToken(ServiceRequestFactories.SkincareFeaturesFactory owner) {
    this.owner = owner;
  }

  private ServiceRequestFactories.SkincareFeaturesFactory owner;
}
