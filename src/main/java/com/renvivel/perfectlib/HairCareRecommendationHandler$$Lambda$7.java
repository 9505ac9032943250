/*
 * Supplies an RxJava Function for the server sync. It turns each emitted HairCareTaskResult into
 * whatever HairCareRecommendationHandler.lambda$syncServerDataSync$12 returns, passing along the
 * captured DownloadTaskCancelable.
 */
package com.renvivel.perfectlib;

import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.haircare.HairCareTaskResult;
import com.renvivel.thirdparty.io.reactivex.functions.Function;

final /* synthetic */ class HairCareRecommendationHandler$$Lambda$7 implements Function {
    /**
     * Fixed at creation, so every result mapped by this instance shares the same cancelable.
     */
    private final DownloadTaskCancelable arg$1;

    private HairCareRecommendationHandler$$Lambda$7(DownloadTaskCancelable downloadTaskCancelable) {
        this.arg$1 = downloadTaskCancelable;
    }

    public static Function lambdaFactory$(DownloadTaskCancelable downloadTaskCancelable) {
        return new HairCareRecommendationHandler$$Lambda$7(downloadTaskCancelable);
    }

    @Override
    public Object apply(Object obj) throws Exception {
        // Any input that is not a HairCareTaskResult throws ClassCastException, which RxJava
        // delivers as a stream error.
        return HairCareRecommendationHandler.lambda$syncServerDataSync$12(this.arg$1, (HairCareTaskResult) obj);
    }
}
