package com.renvivel.common.utility;

import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.thirdparty.io.reactivex.Single;

public final class CacheStrategies {
    private CacheStrategies() {
    }

    public interface CacheHandler<T> {
        ListenableFuture<T> getFromCache();

        /**
         * Stores the object and gives it back.
         */
        T updateCache(T object);
    }

    /**
     * Asks the network first and caches its answer; when the network fails the cached answer is
     * used, and with no cache the network's error stands.
     */
    public static <T> Single<T> requestAlwaysNetwork(CacheHandler<T> handler, Single<T> network) {
        return network
                .map(handler::updateCache)
                .onErrorResumeNext(networkError -> Single.fromFuture(handler.getFromCache())
                        .onErrorResumeNext(cacheError -> Single.error(networkError)));
    }
}
