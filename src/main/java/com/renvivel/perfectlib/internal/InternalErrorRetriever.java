package com.renvivel.perfectlib.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.renvivel.common.PfCommons;
import com.renvivel.thirdparty.io.reactivex.Single;

import java.io.IOException;

/**
 * Turns internal errors into the errors the SDK reports.
 */
public final class InternalErrorRetriever {
    private InternalErrorRetriever() {
    }

    /**
     * An I/O error while the device has no network is reported as "No network connection.", with
     * the error as its cause; other errors stay as they are.
     */
    public static Throwable wrapNoNetworkExceptionIfNecessary(Throwable throwable) {
        if (!(throwable instanceof IOException)) {
            return throwable;
        }
        final ConnectivityManager manager = (ConnectivityManager) PfCommons.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected() ? throwable : new IOException("No network connection.", throwable);
    }

    public static <T> Single<T> onErrorResumeSingle(Throwable throwable) {
        return Single.error(wrapNoNetworkExceptionIfNecessary(throwable));
    }
}
