package com.renvivel.perfectlib;

import com.renvivel.thirdparty.io.reactivex.disposables.Disposable;

import java.util.function.Supplier;

final class ApplyEffectUtility {
    private ApplyEffectUtility() {
    }

    /**
     * Starts the task and keeps it among the SKU handler's tasks.
     */
    static void addDisposableToSkuHandler(Supplier<Disposable> task) {
        SkuHandler.taskDisposables.add(task.get());
    }
}
