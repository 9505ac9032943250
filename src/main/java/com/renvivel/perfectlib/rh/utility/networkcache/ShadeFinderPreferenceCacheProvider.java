/*
 * Supplies the preferences cache behind ShadeFinderCacheHandler's string cache.
 * createPreferencesCache opens a database-backed shared preferences store and uses one fixed name
 * as both the store name and the cache key. It then adds a timestamp with a one-day span before
 * building the cache.
 */
package com.renvivel.perfectlib.rh.utility.networkcache;

import com.renvivel.common.cache.CacheProviders;
import com.renvivel.common.cache.PreferencesCache;
import com.renvivel.common.utility.BasicPreferences;
import com.renvivel.common.utility.DatabaseSharedPreferences;

import java.util.concurrent.TimeUnit;

final class ShadeFinderPreferenceCacheProvider extends CacheProviders.StringPreferenceCacheProvider {
  ShadeFinderPreferenceCacheProvider(ShadeFinderCacheStrategies.ShadeFinderCacheHandler owner) {
    this.owner = owner;
  }

  private ShadeFinderCacheStrategies.ShadeFinderCacheHandler owner;
  @Override
  protected final PreferencesCache createPreferencesCache() {
    return new PreferencesCache.Builder(
        new BasicPreferences(DatabaseSharedPreferences.create("GetShadeFinderRecommendInfoDataHandler")),
        "GetShadeFinderRecommendInfoDataHandler")
        .addTimestamp(1L, TimeUnit.DAYS).build();
  }
}
