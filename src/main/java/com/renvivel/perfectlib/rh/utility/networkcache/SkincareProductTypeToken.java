/*
 * Gson type token for SkincareProductIdsResponse, passed by SkincareProductFactory to its
 * GsonConverter; the parsed type comes from the generic superclass.
 */
package com.renvivel.perfectlib.rh.utility.networkcache;

import com.renvivel.perfectlib.rh.kernelctrl.networktaskmanager.skincare.SkincareProductIdsResponse;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;

class SkincareProductTypeToken extends TypeToken<SkincareProductIdsResponse> {

  SkincareProductTypeToken(ServiceRequestFactories.SkincareProductFactory owner) {
    this.owner = owner;
  }

  private ServiceRequestFactories.SkincareProductFactory owner;
}
