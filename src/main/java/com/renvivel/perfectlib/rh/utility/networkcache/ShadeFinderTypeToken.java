/*
 * Gson type token that ShadeFinderCacheHandler uses to parse its cached JSON back into
 * ShadeFinderResponse; the type comes from the generic superclass.
 */
package com.renvivel.perfectlib.rh.utility.networkcache;

import com.renvivel.perfectlib.rh.kernelctrl.networktaskmanager.shadefinder.ShadeFinderResponse;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;

class ShadeFinderTypeToken extends TypeToken<ShadeFinderResponse> {

  ShadeFinderTypeToken(
      ShadeFinderCacheStrategies.ShadeFinderCacheHandler owner) { this.owner = owner; }

  private ShadeFinderCacheStrategies.ShadeFinderCacheHandler owner;
}
