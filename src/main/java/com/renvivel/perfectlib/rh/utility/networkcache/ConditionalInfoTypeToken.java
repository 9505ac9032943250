/*
 * Gson type token for ConditionalInfoResponse, passed by ConditionalSkuInfoFactory to its
 * GsonConverter; the type comes from the generic superclass, not from the stored factory.
 */
package com.renvivel.perfectlib.rh.utility.networkcache;

import com.renvivel.perfectlib.rh.kernelctrl.networktaskmanager.conditionalinfo.ConditionalInfoResponse;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;

class ConditionalInfoTypeToken extends TypeToken<ConditionalInfoResponse> {

  ConditionalInfoTypeToken(ServiceRequestFactories.ConditionalSkuInfoFactory owner) {
    this.owner = owner;
  }

  private ServiceRequestFactories.ConditionalSkuInfoFactory owner;
}
