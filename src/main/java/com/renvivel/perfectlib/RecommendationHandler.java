package com.renvivel.perfectlib;

import android.annotation.SuppressLint;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvivel.common.PfCommons;
import com.renvivel.common.reflect.Proxies;
import com.renvivel.common.utility.EventPublisher;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.perfectlib.internal.ModuleConfig;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.io.reactivex.Completable;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposable;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposables;
import com.renvivel.thirdparty.io.reactivex.internal.observers.CallbackCompletableObserver;

import java.util.List;

import static com.renvivel.perfectlib.internal.ModuleConfig.SUPPORT_SHADE_FINDER;
import static com.renvivel.perfectlib.internal.ModuleConfig.SUPPORT_SKIN_CARE_3;
import static com.renvivel.thirdparty.io.reactivex.Completable.concat;
import static java.util.Objects.requireNonNull;

/**
 * Recommendation result handler. It handles a recommendation result received from the server.
 */
public final class RecommendationHandler {

    private static final String TAG = "RecommendationHandler";
    /**
     * Runs the recommendation rule scripts; made on the main thread when first needed.
     */
    private static WebView webView;

    private RecommendationHandler() {
    }

    /**
     * Returns the one shared instance. The holder class below creates it the first time this is
     * called, and JVM class initialisation makes that creation happen only once.
     */
    public static RecommendationHandler getInstance()
    {
        return Singleton.instance;
    }

    /**
     * Sync the recommendation configurations from server.
     *
     * @param type     the type of RecommendationResult.
     * @param callback the result callback. {@link SyncServerCallback#progress(double)} reports the progress, then
     *                 {@link SyncServerCallback#onSuccess()} or {@link SyncServerCallback#onFailure(Throwable)} is called.
     * @return Used to cancel this sync request.
     */
    public final Cancelable syncServer(@NonNull RecommendationType type, @NonNull final SyncServerCallback callback)
    {
        requireNonNull(type, "type can't be null");
        requireNonNull(callback, "callback can't be null");
        // Every path below reports through fwd, never the raw callback, so all outcomes go through
        // the same wrapper.
        final SyncServerCallback fwd = Proxies.dispatchUncaughtException(SyncServerCallback.class, callback);

        // The licence check comes before routing, so an unlicensed type fails even when its module
        // is built in. Nothing was started, so the NOP cancelable is returned.
        if (type.isUnlicensed())
        {
            PfCommons.post(() -> fwd.onFailure(new UnsupportedOperationException("Doesn't have a valid license.")));
            return DownloadTaskCancelable.NOP;
        }

        // Routing needs both the type and its module flag. A type whose module is off falls
        // through to the IllegalArgumentException at the end.
        if (type == RecommendationType.SKIN_CARE && SUPPORT_SKIN_CARE_3)
        {
            return SkinCare3RecommendationHandler.Singleton.instance.syncServer(fwd);
        }

        if (type == RecommendationType.SHADE_FINDER && SUPPORT_SHADE_FINDER)
        {
            return ShadeFinderRecommendationHandler.Singleton.instance.syncServer(fwd);
        }

        // Reached only when the type's module flag is off.
        PfCommons.post(() -> fwd.onFailure(new IllegalArgumentException("Unsupported type=" + type)));
        return DownloadTaskCancelable.NOP;
    }

    /**
     * Get recommendationData successfully synced from the sync server.
     *
     * @param type       the type of RecommendationResult.
     * @param data       the recommendation data.
     * @param jsExecutor the executor required for the skin care recommendation.
     * @param callback   the callback which give the result.
     */
    public final void getRecommendedResult(@NonNull RecommendationType type, @Nullable RecommendationData data, @Nullable JsExecutor jsExecutor, @NonNull final GetRecommendedResultCallback callback)
    {
        requireNonNull(type, "type can't be null");
        requireNonNull(callback, "callback can't be null");
        final GetRecommendedResultCallback fwd = Proxies.dispatchUncaughtException(GetRecommendedResultCallback.class, callback);

        if (type.isUnlicensed())
        {
            PfCommons.post(() -> fwd.onFailure(new UnsupportedOperationException("Doesn't have a valid license.")));
            return;
        }

        if (type == RecommendationType.SKIN_CARE && SUPPORT_SKIN_CARE_3)
        {
            // jsExecutor is nullable in the signature but required for SKIN_CARE. A null throws
            // NullPointerException to the caller instead of going to the callback. This overload
            // passes a null locale.
            SkinCare3RecommendationHandler.Singleton.instance.getRecommendedResult(data, requireNonNull(jsExecutor, "jsExecutor can't be null"), null, fwd);
            return;
        }

        if (type == RecommendationType.SHADE_FINDER && SUPPORT_SHADE_FINDER)
        {
            // Shade finder takes neither jsExecutor nor locale, so both may be null here.
            ShadeFinderRecommendationHandler.Singleton.instance.getRecommendedResult(data, fwd);
            return;
        }

        PfCommons.post(() -> fwd.onFailure(new IllegalArgumentException("Unsupported type=" + type)));
    }

    /**
     * Get recommendationData successfully synced from the sync server.
     *
     * @param type       the type of RecommendationResult.
     * @param data       the recommendation data.
     * @param locale     the locale.
     * @param jsExecutor the executor required for the skin care recommendation.
     * @param callback   the callback which give the result.
     */
    public final void getRecommendedResult(@NonNull RecommendationType type, @Nullable RecommendationData data, final @Nullable String locale, @Nullable JsExecutor jsExecutor, @NonNull final GetRecommendedResultCallback callback)
    {
        requireNonNull(type, "type can't be null");
        requireNonNull(callback, "callback can't be null");
        final GetRecommendedResultCallback fwd = Proxies.dispatchUncaughtException(GetRecommendedResultCallback.class, callback);

        if (type.isUnlicensed())
        {
            PfCommons.post(() -> fwd.onFailure(new UnsupportedOperationException("Doesn't have a valid license.")));
            return;
        }

        if (type == RecommendationType.SKIN_CARE && SUPPORT_SKIN_CARE_3)
        {
            // Same rule as the overload without a locale: jsExecutor must be non-null here, and
            // the locale is passed through as given, null included.
            SkinCare3RecommendationHandler.Singleton.instance.getRecommendedResult(data, requireNonNull(jsExecutor, "jsExecutor can't be null"), locale, fwd);
            return;
        }

        if (type == RecommendationType.SHADE_FINDER && SUPPORT_SHADE_FINDER)
        {
            ShadeFinderRecommendationHandler.Singleton.instance.getRecommendedResult(data, fwd);
            return;
        }

        PfCommons.post(() -> fwd.onFailure(new IllegalArgumentException("Unsupported type=" + type)));
    }

    /**
     * Get skin care survey form.
     *
     * @param type     the type of RecommendationResult.
     * @param callback the callback which give the result.
     */
    public final void getSurveyForm(@NonNull RecommendationType type, @NonNull final GetSurveyFormCallback callback)
    {
        requireNonNull(type, "type can't be null");
        requireNonNull(callback, "callback can't be null");
        final GetSurveyFormCallback fwd = Proxies.dispatchUncaughtException(GetSurveyFormCallback.class, callback);

        if (type.isUnlicensed())
        {
            PfCommons.post(() -> fwd.onFailure(new UnsupportedOperationException("Doesn't have a valid license.")));
            return;
        }

        // Only SKIN_CARE has a survey form. SHADE_FINDER gets IllegalArgumentException even when
        // licensed.
        if (type == RecommendationType.SKIN_CARE && SUPPORT_SKIN_CARE_3)
        {
            SkinCare3RecommendationHandler.Singleton.instance.getSurveyForm(fwd);
            return;
        }

        PfCommons.post(() -> fwd.onFailure(new IllegalArgumentException("Unsupported type=" + type)));
    }

    /**
     * Clear all synced resources.
     *
     * @param callback the callback when clear all is completed.
     */
    public final void clearAll(@NonNull final ClearAllCallback callback)
    {
        requireNonNull(callback, "callback can't be null");
        final ClearAllCallback fwd = Proxies.dispatchUncaughtException(ClearAllCallback.class, callback);

        Log.d(TAG, "[clearAll] start");

        // No licence check here; every module that is built in is cleared. If neither module is
        // built in, the list is empty and concat completes at once, so onSuccess is called.
        ImmutableList.Builder<Completable> builder = ImmutableList.builder();
        if (SUPPORT_SKIN_CARE_3)
        {
            builder.add(SkinCare3RecommendationHandler.Singleton.instance.clearAll());
        }

        if (ModuleConfig.SUPPORT_SHADE_FINDER)
        {
            builder.add(ShadeFinderRecommendationHandler.Singleton.instance.clearAll());
        }

        // concat runs the clears one after another: skin care first, then shade finder. The first
        // error stops the chain, so later modules are left uncleared. Results are delivered on the
        // main thread. The subscription is not kept, so this clear can't be cancelled.
        concat(builder.build())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CallbackCompletableObserver(e -> {
                    Log.e(TAG, "[clearAll] failed", e);
                    fwd.onFailure(e);
                }, () -> {
                    Log.d(TAG, "[clearAll] succeeded");
                    fwd.onSuccess();
                }));

    }

    /**
     * The web view the recommendation scripts run in; main thread only.
     */
    @SuppressLint("SetJavaScriptEnabled")
    static WebView getWebView()
    {
        if (webView == null)
        {
            webView = new WebView(PfCommons.getApplicationContext());
            webView.getSettings().setJavaScriptEnabled(true);
        }
        return webView;
    }

    /**
     * The callback of a survey view request.
     */
    public interface GetSurveyViewCallback
    {
        void onSuccess(SurveyView surveyView);

        void onFailure(Throwable throwable);
    }

    /**
     * The callback of a product recommendation.
     */
    public interface GetRecommendedProductsCallback<T>
    {
        void onSuccess(List<T> products);

        void onFailure(Throwable throwable);
    }

    /**
     * A callback to the result recommendation by {@link #getRecommendedResult(RecommendationType, RecommendationData, JsExecutor, GetRecommendedResultCallback)}
     */
    public interface GetRecommendedResultCallback
    {
        void onSuccess(RecommendationResult recommendResult);

        void onFailure(Throwable throwable);
    }

    /**
     * A callback to the result of sync server instance by {@link #syncServer(RecommendationType, SyncServerCallback)}
     */
    public interface SyncServerCallback extends EventPublisher.Subscriber
    {
        void progress(double percentage);

        void onSuccess();

        void onFailure(Throwable throwable);
    }

    /**
     * The result callback for {@link #getSurveyForm(RecommendationType, GetSurveyFormCallback)}
     */
    public interface GetSurveyFormCallback
    {
        void onSuccess(SurveyForm surveyForm);

        void onFailure(Throwable throwable);
    }

    /**
     * A callback to the result for {@link #clearAll(ClearAllCallback)}
     */
    public interface ClearAllCallback
    {
        void onSuccess();

        void onFailure(Throwable throwable);
    }

    /* package */
    static class SyncingTask
    {
        final DownloadTaskCancelable cancelable;
        final Completable completable;
        final EventPublisher eventPublisher;
        final Disposable disposable;

        SyncingTask(DownloadTaskCancelable cancelable, EventPublisher eventPublisher, Completable completable)
        {
            this.cancelable = cancelable;
            this.completable = completable;
            this.eventPublisher = eventPublisher;
            disposable = Disposables.fromAction(cancelable::cancel);
        }
    }

    /**
     * Holder class. It is loaded only when getInstance first reads it.
     */
    final private static class Singleton
    {
        final static RecommendationHandler instance = new RecommendationHandler();
    }

}
