/*
 * Lazily created singleton holding the nail and jewelry look handlers, plus static helpers.
 * syncLooks and fetchLooks download looks through ApplyEffectUtility.downloadLook, and
 * setCancelable tracks one current download token, cancelling the previous one. The instance and
 * the token are static state shared under the class lock.
 */
package com.renvivel.perfectlib;

import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.thirdparty.io.reactivex.Observable;
import com.renvivel.thirdparty.io.reactivex.Single;

import java.util.List;

/**
 * The SDK's looks: nail and jewelry looks, each synced by its own handler.
 */
public final class LookHandler {
    private static LookHandler instance;
    private static DownloadTaskCancelable currentCancelable;
    final NailLookHandler nailLookHandler;
    final JewelryLookHandler jewelryLookHandler;

    public interface SyncServerCallback {
        void onSuccess();

        void onFailure(Throwable throwable);
    }

    public interface CheckNeedToUpdateCallback {
        void onSuccess(boolean needToUpdate);

        void onFailure(Throwable throwable);
    }

    public interface ClearCallback {
        void onCleared();
    }

    public interface GetListCallback {
        void onSuccess(List<LookInfo> looks);

        void onFailure(Throwable throwable);
    }

    private LookHandler(Configuration.ImageSource imageSource) {
        nailLookHandler = new NailLookHandler(imageSource);
        jewelryLookHandler = new JewelryLookHandler(imageSource);
    }

    /**
     * Null until PerfectLib is initialized.
     */
    static synchronized LookHandler getInstance() {
        // Creation waits for SDK init because the handlers take the configured image source;
        // before that each call returns null and tries again on the next call.
        if (instance == null && PerfectLib.isSdkInitialized()) {
            instance = new LookHandler(PerfectLib.configuration.imageSource);
        }
        return instance;
    }

    /**
     * Downloads the looks one after another; the first failure fails them all.
     */
    static Single<List<YMKPrimitiveData.Look>> syncLooks(List<String> lookGuids) {
        final DownloadTaskCancelable cancelable = new DownloadTaskCancelable("LookHandler#syncLooks");
        // concatMapSingle starts each download only after the one before succeeds, with
        // NETWORK_FIRST so stored looks are fetched again; all share one cancelable, checked at
        // each download step.
        return Observable.fromIterable(lookGuids)
                .concatMapSingle(guid -> ApplyEffectUtility.downloadLook(guid, DownloadCacheStrategy.NETWORK_FIRST, PerfectLib.configuration.imageSource,
                        progress -> {
                        }, cancelable))
                .toList();
    }

    /**
     * Makes the look download the one in progress, cancelling the one before.
     */
    static synchronized void setCancelable(DownloadTaskCancelable cancelable) {
        // Passing the token that is already current does not cancel it; passing null cancels the
        // old token and leaves none current.
        if (currentCancelable != null && currentCancelable != cancelable) {
            currentCancelable.cancel();
        }
        currentCancelable = cancelable;
    }

    static Single<List<YMKPrimitiveData.Look>> fetchLooks(List<String> lookGuids) {
        return syncLooks(lookGuids);
    }
}
