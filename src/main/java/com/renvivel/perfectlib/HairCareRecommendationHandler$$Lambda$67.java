/*
 * Wraps a SyncServerCallback in a Runnable, so that the sync-start notification can be passed
 * around and run later through HairCareRecommendationHandler.onSyncStarted.
 */
package com.renvivel.perfectlib;

final /* synthetic */ class HairCareRecommendationHandler$$Lambda$67 implements Runnable {
    private final RecommendationHandler.SyncServerCallback arg$1;

    private HairCareRecommendationHandler$$Lambda$67(RecommendationHandler.SyncServerCallback syncServerCallback) {
        this.arg$1 = syncServerCallback;
    }

    public static Runnable lambdaFactory$(RecommendationHandler.SyncServerCallback syncServerCallback) {
        return new HairCareRecommendationHandler$$Lambda$67(syncServerCallback);
    }

    @Override
    public void run() {
        // The callback is the one captured at construction, and each run calls onSyncStarted
        // again.
        HairCareRecommendationHandler.onSyncStarted(this.arg$1);
    }
}
