package com.renvivel.perfectlib;

import android.content.Context;

import com.renvivel.common.PfCommons;
import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.gson.GsonHelper;
import com.renvivel.common.reflect.Proxies;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.core.ApplyEffectParams;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.license.LicenseRequests;
import com.renvivel.perfectlib.ymk.utility.SettingHelper;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableMap;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableSet;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.disposables.CompositeDisposable;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The SDK's entry: init asks the licence server which functionalities this app may use. Until the
 * licence grants one, its APIs answer "Doesn't have a valid license.".
 */
public final class PerfectLib {
    private static final String TAG = "PerfectLib";
    private static final String VERSION = "1.0.0";

    public enum State {
        UNINITIALIZED,
        INITIALIZING,
        INITIALIZED
    }

    /**
     * The callback of {@link #init(Context, Configuration, InitialCallback)}. Init succeeds even
     * when the licence is refused: the functionalities are then empty, and the refusal is in the
     * map of errors.
     */
    public interface InitialCallback {
        void onInitialized(Set<Functionality> availableFunctionalities, Map<String, Throwable> errors);

        void onFailure(Throwable throwable, Map<String, Throwable> errors);
    }

    /**
     * Where the engine's models are: an assets folder, or a folder of files.
     */
    public static final class ModelPath {
        final boolean isAssets;
        final String path;

        private ModelPath(boolean isAssets, String path) {
            this.isAssets = isAssets;
            this.path = Objects.requireNonNull(path);
        }

        public static ModelPath assets(String path) {
            return new ModelPath(true, path);
        }
    }

    private static volatile State state = State.UNINITIALIZED;
    static volatile Configuration configuration;
    /**
     * Filled only from a licence the server granted; every licence check reads it.
     */
    static volatile Set<Functionality> enabledFunctionalities = Collections.emptySet();
    /**
     * The hand and accessory try-ons the licence grants, live and on photos; none until it grants
     * them.
     */
    static volatile HandFunctionalities handFunctionalities = new HandFunctionalities();
    /**
     * The effects a makeup camera and a photo makeup load models for.
     */
    static final ApplyEffectParams effectParams = new ApplyEffectParams();
    static final ApplyEffectParams photoMakeupParams = new ApplyEffectParams();
    /**
     * The watermark the developer mode shows over the preview only; none by default.
     */
    static volatile String watermarkOnPreviewOnlyImagePath = "";
    static volatile AccessoryFunctionalities accessoryFunctionalities = new AccessoryFunctionalities();
    private static volatile String skinCareFeatureList = "[]";
    private static volatile int maxCacheSize;
    /**
     * The SDK's running tasks.
     */
    static final CompositeDisposable taskDisposables = new CompositeDisposable();

    private PerfectLib() {
    }

    static final class HandFunctionalities {
        boolean isNailLiveEnabled;
        boolean isNailPhotoEnabled;
        boolean isRingLiveEnabled;
        boolean isRingPhotoEnabled;
        boolean isBraceletLiveEnabled;
        boolean isBraceletPhotoEnabled;
        boolean isJewelryLiveEnabled;
        boolean isJewelryPhotoEnabled;
    }

    static final class AccessoryFunctionalities {
        boolean isNecklaceLiveEnabled;
        boolean isNecklacePhotoEnabled;
    }

    public static void init(Context context, Configuration configuration, InitialCallback callback) {
        Threads.assertMainThread();
        Objects.requireNonNull(configuration, "configuration can't be null");
        Objects.requireNonNull(callback, "callback can't be null");
        if (state != State.UNINITIALIZED) {
            throw new IllegalStateException("PerfectLib.init() was already called.");
        }
        state = State.INITIALIZING;
        PfCommons.init(context);
        PerfectLib.configuration = configuration;
        final InitialCallback fwd = Proxies.dispatchUncaughtException(InitialCallback.class, callback);

        taskDisposables.add(LicenseRequests.query(configuration.userId)
                .subscribeOn(Schedulers.io())
                .map(services -> {
                    final Set<Functionality> functionalities = EnumSet.noneOf(Functionality.class);
                    for (ServiceList.Service service : services) {
                        if (service.serviceName.contains("shadefinder")) {
                            functionalities.add(Functionality.SHADE_FINDER);
                        } else if (service.serviceName.contains("skincare")) {
                            final SkincareService.SkincareServiceConfig config = SkincareService.getInstance().getConfig(service);
                            functionalities.add(config.hdSetting.isEnabled() ? Functionality.SKIN_CARE_HD : Functionality.SKIN_CARE);
                            Preferences.saveSkincareSkinFeature(config.featureSetting);
                            Preferences.saveSkincareSkinType(config.skinTypeSetting);
                            Preferences.saveSkincareFitzpatrick(config.fitzpatrickSetting);
                            Preferences.saveFeatureHD(config.hdSetting.isEnabled());
                        }
                    }
                    skinCareFeatureList = GsonHelper.GSON.toJson(services);
                    return functionalities;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(functionalities -> {
                    enabledFunctionalities = ImmutableSet.copyOf(functionalities);
                    state = State.INITIALIZED;
                    Log.d(TAG, "[init] licensed functionalities=" + functionalities);
                    fwd.onInitialized(enabledFunctionalities, Collections.emptyMap());
                }, throwable -> {
                    state = State.INITIALIZED;
                    Log.e(TAG, "[init] the licence was refused", throwable);
                    fwd.onInitialized(enabledFunctionalities, ImmutableMap.of("license", throwable));
                }));
    }

    public static State getState() {
        return state;
    }

    public static boolean isSdkInitialized() {
        return state == State.INITIALIZED;
    }

    public static String getVersion() {
        return VERSION;
    }

    /**
     * The licensed services, as JSON.
     */
    static String getSkinCareFeatureList() {
        return skinCareFeatureList;
    }

    public static void setDebugMode(DebugMode debugMode) {
        Log.setLogcatLevel(debugMode.logcatLevel);
        if (debugMode.logFolder != null) {
            Log.setFileLogger(debugMode.logFolder, debugMode.fileLevel);
        }
    }

    /**
     * The most megabytes of downloaded content the SDK keeps.
     */
    public static void setMaxCacheSize(int megabytes) {
        maxCacheSize = megabytes;
    }

    public static void setCountryCode(String countryCode) {
        SettingHelper.setCountryCode(countryCode);
    }

    public static void setLocaleCode(String localeCode) {
        SettingHelper.setLocaleCode(localeCode);
    }
}
