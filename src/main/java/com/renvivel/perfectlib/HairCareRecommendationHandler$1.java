/*
 * Provides a SyncServerCallback that ignores success and failure and only relays progress. Each
 * progress value is republished to every SyncServerCallback subscriber of the EventPublisher held
 * in the pair's second element.
 */
package com.renvivel.perfectlib;

import android.util.Pair;

import com.renvivel.common.utility.EventPublisher;

class HairCareRecommendationHandler$1 implements RecommendationHandler.SyncServerCallback {
    final HairCareRecommendationHandler this$0;
    /**
     * Only pair.second is read, and it must be an EventPublisher, otherwise the cast in progress
     * fails.
     */
    final Pair val$pair;

    HairCareRecommendationHandler$1(HairCareRecommendationHandler hairCareRecommendationHandler, Pair pair) {
        this.this$0 = hairCareRecommendationHandler;
        this.val$pair = pair;
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onFailure(Throwable th) {
    }

    @Override
    public void progress(final double d) {
        ((EventPublisher) this.val$pair.second).publish(RecommendationHandler.SyncServerCallback.class, new EventPublisher.Publisher() {
            @Override
            public void publish(EventPublisher.Subscriber subscriber) {
                ((RecommendationHandler.SyncServerCallback) subscriber).progress(d);
            }
        });
    }
}
