package com.renvivel.common.rx;

import com.renvivel.common.utility.Log;
import com.renvivel.thirdparty.io.reactivex.CompletableObserver;
import com.renvivel.thirdparty.io.reactivex.internal.observers.CallbackCompletableObserver;

/**
 * Observers of Completables.
 */
public final class CompletableObservers {
    private CompletableObservers() {
    }

    /**
     * Ignores completion, and logs an error.
     */
    public static CompletableObserver nop() {
        return new CallbackCompletableObserver(e -> Log.e("CompletableObservers", "ignored error", e), () -> {
        });
    }
}
