package com.renvivel.common.rx;

import com.renvivel.common.concurrent.CallingThread;
import com.renvivel.thirdparty.com.google.common.util.concurrent.FutureCallback;
import com.renvivel.thirdparty.com.google.common.util.concurrent.Futures;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.thirdparty.com.google.common.util.concurrent.MoreExecutors;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Helpers for Singles.
 */
public final class Singles {
    private Singles() {
    }

    /**
     * The future's value or failure, delivered on the thread asked for; disposing cancels the
     * future.
     */
    public static <T> Single<T> fromListenableFuture(ListenableFuture<T> future, CallingThread thread) {
        final Single<T> single = Single.create(emitter -> {
            emitter.setCancellable(() -> future.cancel(false));
            Futures.addCallback(future, new FutureCallback<T>() {
                @Override
                public void onSuccess(T result) {
                    emitter.onSuccess(result);
                }

                @Override
                public void onFailure(Throwable t) {
                    emitter.tryOnError(t);
                }
            }, MoreExecutors.directExecutor());
        });
        return thread == CallingThread.MAIN ? single.observeOn(AndroidSchedulers.mainThread()) : single;
    }
}
