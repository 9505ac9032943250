/*
 * Stores the shade-finder reply as one JSON string in a preference cache and reads it back.
 * getFromCache returns a missing or unparsable entry as a failed future rather than throwing.
 * updateCache serializes the response with the same Gson instance that getFromCache uses to parse
 * it.
 */
package com.renvivel.perfectlib.rh.utility.networkcache;

import android.text.TextUtils;

import com.renvivel.common.cache.CacheProviders;
import com.renvivel.common.utility.CacheStrategies;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;
import com.renvivel.perfectlib.rh.kernelctrl.networktaskmanager.shadefinder.ShadeFinderResponse;
import com.renvivel.thirdparty.com.google.common.util.concurrent.Futures;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.thirdparty.com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.MissingResourceException;
import java.util.Objects;

public final class ShadeFinderCacheStrategies {
  public static final class ShadeFinderCacheHandler implements CacheStrategies.CacheHandler<ShadeFinderResponse> {
    private final Gson gson = GsonBaseResponse.GSON;
    private final CacheProviders.StringPreferenceCacheProvider preferenceCache = new ShadeFinderPreferenceCacheProvider(this);
    private final Type responseType = new ShadeFinderTypeToken(this).getType();
    @Override
    public final ListenableFuture<ShadeFinderResponse> getFromCache() {
      final String jsonStr = preferenceCache.get();
      if (TextUtils.isEmpty(jsonStr)) {
        // An empty or missing entry becomes a failed future carrying MissingResourceException, so
        // a cache miss reaches the caller through the future rather than as a thrown exception.
        return Futures.immediateFailedFuture(new MissingResourceException(null, null, null));
      }
      try {
        // requireNonNull turns stored JSON that Gson parses to null into an exception, which the
        // catch below returns as a failed future.
        return Futures.immediateFuture(Objects.requireNonNull(gson.fromJson(jsonStr, responseType)));
      } catch (Throwable throwable) {
        return Futures.immediateFailedFuture(throwable);
      }
    }

    @Override
    public final ShadeFinderResponse updateCache(ShadeFinderResponse object) {
      preferenceCache.update(gson.toJson(object));
      // Returns the same object, so the cache write can sit inside a chain that passes the
      // response on.
      return object;
    }
  }
}
