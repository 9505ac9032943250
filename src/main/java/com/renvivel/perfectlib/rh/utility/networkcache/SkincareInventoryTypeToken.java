/*
 * Gson type token for SkuInventoryResponse, passed by SkincareInventoryFactory to its
 * GsonConverter; the parsed type comes from the generic superclass.
 */
package com.renvivel.perfectlib.rh.utility.networkcache;

import com.renvivel.perfectlib.rh.kernelctrl.networktaskmanager.skincare.SkuInventoryResponse;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;

class SkincareInventoryTypeToken extends TypeToken<SkuInventoryResponse> {

  SkincareInventoryTypeToken(ServiceRequestFactories.SkincareInventoryFactory owner) {
    this.owner = owner;
  }

  private ServiceRequestFactories.SkincareInventoryFactory owner;
}
