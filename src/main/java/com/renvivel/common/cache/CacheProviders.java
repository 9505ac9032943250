/*
 * Groups cache providers. The string provider builds its PreferencesCache lazily through the
 * subclass and passes reads and writes to it.
 */
package com.renvivel.common.cache;

public final class CacheProviders {
    private CacheProviders() {
    }

    /**
     * A text cache whose store the subclass makes, on first use.
     */
    public abstract static class StringPreferenceCacheProvider {
        private PreferencesCache cache;

        protected abstract PreferencesCache createPreferencesCache();

        /**
         * Synchronized so createPreferencesCache runs at most once per provider, even when the
         * first calls race.
         */
        private synchronized PreferencesCache cache() {
            if (cache == null) {
                cache = createPreferencesCache();
            }
            return cache;
        }

        public final String get() {
            return cache().get();
        }

        public final void update(String value) {
            cache().put(value);
        }
    }
}
