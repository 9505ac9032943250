/*
 * Supplies an RxJava Function that maps each HairCareTaskItem through
 * HairCareRecommendationHandler.lambda$downloadTaskResult$7. It passes along four values captured
 * once: a cancelable, a SyncServerCallback, a boolean and a double.
 */
package com.renvivel.perfectlib;

import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.haircare.HairCareTaskResult;
import com.renvivel.thirdparty.io.reactivex.functions.Function;

final /* synthetic */ class HairCareRecommendationHandler$$Lambda$9 implements Function {
    private final DownloadTaskCancelable arg$1;
    private final RecommendationHandler.SyncServerCallback arg$2;
    /**
     * arg$3 and arg$4 never change after construction and are handed unchanged to every call of
     * the delegate.
     */
    private final boolean arg$3;
    private final double arg$4;

    private HairCareRecommendationHandler$$Lambda$9(DownloadTaskCancelable downloadTaskCancelable, RecommendationHandler.SyncServerCallback syncServerCallback, boolean z, double d) {
        this.arg$1 = downloadTaskCancelable;
        this.arg$2 = syncServerCallback;
        this.arg$3 = z;
        this.arg$4 = d;
    }

    public static Function lambdaFactory$(DownloadTaskCancelable downloadTaskCancelable, RecommendationHandler.SyncServerCallback syncServerCallback, boolean z, double d) {
        return new HairCareRecommendationHandler$$Lambda$9(downloadTaskCancelable, syncServerCallback, z, d);
    }

    @Override
    public Object apply(Object obj) throws Exception {
        // Arguments keep the constructor's order, and the item comes last; any input that is not a
        // HairCareTaskItem throws ClassCastException.
        return HairCareRecommendationHandler.lambda$downloadTaskResult$7(this.arg$1, this.arg$2, this.arg$3, this.arg$4, (HairCareTaskResult.HairCareTaskItem) obj);
    }
}
