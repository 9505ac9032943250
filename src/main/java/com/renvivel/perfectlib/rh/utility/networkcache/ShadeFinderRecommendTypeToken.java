/*
 * Gson type token for ShadeFinderResponse; ShadeFinderRecommendFactory passes it to its
 * GsonConverter to parse the network reply.
 */
package com.renvivel.perfectlib.rh.utility.networkcache;

import com.renvivel.perfectlib.rh.kernelctrl.networktaskmanager.shadefinder.ShadeFinderResponse;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;

class ShadeFinderRecommendTypeToken
    extends TypeToken<ShadeFinderResponse> {

  ShadeFinderRecommendTypeToken(ServiceRequestFactories.ShadeFinderRecommendFactory owner) {
    this.owner = owner;
  }

  private ServiceRequestFactories.ShadeFinderRecommendFactory owner;
}
