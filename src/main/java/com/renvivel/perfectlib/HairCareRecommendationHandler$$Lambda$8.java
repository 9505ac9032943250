/*
 * Supplies an RxJava Consumer for the server sync. It hands each HairCareTaskItem, together with
 * the captured SyncServerCallback, to HairCareRecommendationHandler.lambda$syncServerDataSync$13.
 */
package com.renvivel.perfectlib;

import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.haircare.HairCareTaskResult;
import com.renvivel.thirdparty.io.reactivex.functions.Consumer;

final /* synthetic */ class HairCareRecommendationHandler$$Lambda$8 implements Consumer {
    private final RecommendationHandler.SyncServerCallback arg$1;

    private HairCareRecommendationHandler$$Lambda$8(RecommendationHandler.SyncServerCallback syncServerCallback) {
        this.arg$1 = syncServerCallback;
    }

    public static Consumer lambdaFactory$(RecommendationHandler.SyncServerCallback syncServerCallback) {
        return new HairCareRecommendationHandler$$Lambda$8(syncServerCallback);
    }

    @Override
    public void accept(Object obj) throws Exception {
        // A bad cast or an exception from the delegate propagates as a stream error, because
        // Consumer.accept may throw.
        HairCareRecommendationHandler.lambda$syncServerDataSync$13(this.arg$1, (HairCareTaskResult.HairCareTaskItem) obj);
    }
}
