package com.renvivel.perfectlib;

/**
 * Whether a download may use what an earlier one stored.
 */
public enum DownloadCacheStrategy {
    /**
     * Content already downloaded is used as it is.
     */
    CACHE_FIRST,
    /**
     * The content is downloaded again.
     */
    NETWORK_FIRST
}
