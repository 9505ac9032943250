/*
 * Gson type token for SkincareProductsResponse, passed by SkincareExtraInfoFactory to its
 * GsonConverter; the parsed type comes from the generic superclass.
 */
package com.renvivel.perfectlib.rh.utility.networkcache;

import com.renvivel.perfectlib.rh.kernelctrl.networktaskmanager.skincare.SkincareProductsResponse;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;

class SkincareExtraInfoTypeToken extends TypeToken<SkincareProductsResponse> {

  SkincareExtraInfoTypeToken(ServiceRequestFactories.SkincareExtraInfoFactory owner) {
    this.owner = owner;
  }

  private ServiceRequestFactories.SkincareExtraInfoFactory owner;
}
