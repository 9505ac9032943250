/*
 * Wraps a SyncServerCallback in a Runnable, so that the sync-finished notification can be passed
 * around and run later through HairCareRecommendationHandler.onSyncFinished.
 */
package com.renvivel.perfectlib;

final /* synthetic */ class HairCareRecommendationHandler$$Lambda$68 implements Runnable {
    private final RecommendationHandler.SyncServerCallback arg$1;

    private HairCareRecommendationHandler$$Lambda$68(RecommendationHandler.SyncServerCallback syncServerCallback) {
        this.arg$1 = syncServerCallback;
    }

    public static Runnable lambdaFactory$(RecommendationHandler.SyncServerCallback syncServerCallback) {
        return new HairCareRecommendationHandler$$Lambda$68(syncServerCallback);
    }

    @Override
    public void run() {
        // The callback is the one captured at construction, and each run calls onSyncFinished
        // again.
        HairCareRecommendationHandler.onSyncFinished(this.arg$1);
    }
}
