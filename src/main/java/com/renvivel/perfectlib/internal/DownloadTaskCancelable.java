package com.renvivel.perfectlib.internal;

import com.renvivel.perfectlib.Cancelable;
import com.renvivel.thirdparty.io.reactivex.disposables.CompositeDisposable;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposable;

import java.util.Collection;

/**
 * Cancels a download task: disposes what was added to it, and makes its next step end in
 * SkipCallbackException.
 */
public final class DownloadTaskCancelable implements Cancelable {
    /**
     * For a task that never started: cancelling it does nothing.
     */
    public static final DownloadTaskCancelable NOP = new DownloadTaskCancelable("NOP");

    private final String name;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private volatile boolean canceled;

    public DownloadTaskCancelable(String name) {
        this.name = name;
    }

    public void addDisposables(Disposable... disposables) {
        this.disposables.addAll(disposables);
    }

    public void addDisposables(Collection<? extends Disposable> disposables) {
        this.disposables.addAll(disposables.toArray(new Disposable[0]));
    }

    @Override
    public void cancel() {
        if (this == NOP) {
            return;
        }
        canceled = true;
        disposables.dispose();
    }

    public void throwIfCanceled() {
        if (canceled) {
            throw new SkipCallbackException(name + " is canceled.");
        }
    }
}
