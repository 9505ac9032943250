/*
 * Starts the PerfectLib SDK once per process and turns its quality-check and shade-finder results
 * into React Native bridge maps and arrays. initSdk reads its configuration from the launching
 * activity's intent extras, installs an HTTP response cache and file logging, and then calls
 * PerfectLib.init. The country and locale codes are applied and stored in SharedPreferences only
 * inside the success callback. The toResultMap overloads for quality checks share
 * getDefaultQualityCheckMap, which fills isOk, message and color from the enum constant's name,
 * and each overload then overrides message and color for its own problem states.
 */
package com.bradetro.perfectsdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.HttpResponseCache;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.bradetro.perfectsdk.InitialCallback;
import com.renvivel.perfectlib.Configuration;
import com.renvivel.perfectlib.DebugMode;
import com.renvivel.perfectlib.Functionality;
import com.renvivel.perfectlib.PerfectLib;
import com.renvivel.perfectlib.ShadeFinderData;
import com.renvivel.perfectlib.ShadeFinderProduct;
import com.renvivel.perfectlib.ShadeFinderQualityCheck;
import com.renvivel.perfectlib.SkinCareQualityCheck;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SdkUtility {
    private static final String DEFAULT_COUNTRY_CODE = "us";
    private static final String DEFAULT_LOCALE_CODE = "en_US";
    private static final String TAG = "SdkUtility";
    private static final String INTENT_KEY_IMAGE_SOURCE = "INTENT_KEY_IMAGE_SOURCE";
    private static final String INTENT_KEY_DEVELOPER_MODE = "INTENT_KEY_DEVELOPER_MODE";
    private static final String INTENT_KEY_MAPPING_MODE = "INTENT_KEY_MAPPING_MODE";
    private static final String INTENT_KEY_SETTING_ID = "INTENT_KEY_SETTING_ID";
    private static final String INTENT_KEY_SURVEY_ID = "INTENT_KEY_SURVEY_ID";
    private static final String INTENT_KEY_CACHE_SIZE = "INTENT_KEY_CACHE_SIZE";
    private static final String INTENT_KEY_PREVIEW_MODE = "INTENT_KEY_PREVIEW_MODE";
    private static final String INTENT_KEY_ADVANCED_FACE_TRACKING_MODE = "INTENT_KEY_ADVANCED_FACE_TRACKING_MODE";

    private static final String PREF_KEY_COUNTRY_CODE = "countryCode";
    private static final String PREF_KEY_LOCALE_CODE = "localeCode";
    private static final String SURVEY_ID = "2955";
    private static final String SETTING_ID = "483";

    private static String latestSurveyId = SURVEY_ID;
    private static String latestSettingId = SETTING_ID;

    /**
     * findViewById returns null when the id is not in the activity's layout, and in that case the
     * next line throws NullPointerException.
     */
    static void setupButton(Activity activity, int id, View.OnClickListener onClickListener) {
        View view = activity.findViewById(id);
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(onClickListener);
    }

    /**
     * INITIALIZING counts as already called, so a second initSdk that arrives while the first init
     * is still running does not start another one.
     */
    private static boolean initAlreadyCalled() {
        return PerfectLib.getState() == PerfectLib.State.INITIALIZING
                || PerfectLib.getState() == PerfectLib.State.INITIALIZED;
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        // Preferences live in a private file named after TAG, shared by every caller of this
        // class.
        return context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    private static void enableHttpCache(Activity activity) {
        Log.d(TAG, "[enableHttpCache]");
        final File httpCacheDir = new File(activity.getCacheDir(), "http");
        // 10 * 1024 * 1024 = 10,485,760 bytes, kept under "http" in the activity's cache
        // directory.
        final long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
        try {
            HttpResponseCache.install(httpCacheDir, httpCacheSize);
            Log.d(TAG, "[enableHttpCache] succeed.");
        } catch (IOException e) {
            // A failed install is only logged, and initialization continues without the cache.
            Log.e(TAG, "[enableHttpCache] failed.", e);
        }
    }

    /**
     * Make sure initSdk() is only ever invoked once per one singleton instance
     */
    public static void initSdk(Activity activity, InitialCallback callback) {

        // Make sure initialize method is only ever invoked once
        if (initAlreadyCalled()) {
            // While the state is INITIALIZING, the new callback is never invoked from here, so
            // only the first caller's callback learns the outcome.
            Log.d(TAG, "[initSdk] SDK init method already called, new config will not be applied. current state=" + PerfectLib.getState().name());
            // Posting rather than calling directly runs the callback after initSdk returns, on the
            // calling thread's Looper; new Handler() needs that thread to have one.
            if (PerfectLib.getState() == PerfectLib.State.INITIALIZED) {
                (new Handler()).post(callback::onInitialized);
            }
            return;
        }

        // Enable the HTTP response cache.
        enableHttpCache(activity);

        // Logging is configured before PerfectLib.init, so the debug mode is already set while
        // initialization runs.
        setupLog();

        // Make sure to initialize PerfectLib before calling to other APIs
        Log.d(TAG, "[initSdk] SDK initializing. Version=" + PerfectLib.getVersion());

        final SharedPreferences sharedPreferences = getSharedPreferences(activity);

        // The cache size arrives as a string extra, and nullToEmpty guards a missing extra before
        // parsing.
        Integer cacheSize = IntUtil.tryParse(StringUtil.nullToEmpty(activity.getIntent().getStringExtra(INTENT_KEY_CACHE_SIZE)));

        final PerfectLib.InitialCallback initialCallback = new PerfectLib.InitialCallback() {
            @Override
            public void onInitialized(Set<Functionality> availableFunctionalities, Map<String, Throwable> t) {
                // Example: an INTENT_KEY_CACHE_SIZE extra of "200" sets 200, and when tryParse
                // gave null, 50 is used.
                PerfectLib.setMaxCacheSize(cacheSize != null ? cacheSize : 50);

                // The locations restored from sharedPreferences.
                String countryCode = sharedPreferences.getString(PREF_KEY_COUNTRY_CODE, DEFAULT_COUNTRY_CODE);
                String localeCode = sharedPreferences.getString(PREF_KEY_LOCALE_CODE, DEFAULT_LOCALE_CODE);

                // Saved codes win over the defaults. Writing them back below means the first
                // successful init stores "us" and "en_US", and later inits read the stored values.
                PerfectLib.setCountryCode(countryCode);
                PerfectLib.setLocaleCode(localeCode);

                // store country code and locale code
                sharedPreferences.edit()
                        .putString(PREF_KEY_COUNTRY_CODE, countryCode)
                        .putString(PREF_KEY_LOCALE_CODE, localeCode)
                        .apply();
                Log.d(TAG, "[onInitialized] availableFunctionalities=" + availableFunctionalities);
                // The caller hears of success only after the cache size and both codes have been
                // applied.
                callback.onInitialized();
            }

            @Override
            public void onFailure(Throwable t, Map<String, Throwable> m) {
                // Only the primary Throwable is forwarded; the map of further failures is not
                // passed on.
                callback.onFailure(t);
            }
        };

        int imageSourceValue = activity.getIntent().getIntExtra(INTENT_KEY_IMAGE_SOURCE, Configuration.ImageSource.FILE.ordinal());
        // The intent carries the enum ordinal and defaults to FILE's. An ordinal outside values()
        // throws ArrayIndexOutOfBoundsException before init starts.
        Configuration.ImageSource imageSource = Configuration.ImageSource.values()[imageSourceValue];

        // When the extras are absent, developer mode defaults to on, and mapping and preview modes
        // to off.
        boolean enableDeveloperMode = activity.getIntent().getBooleanExtra(INTENT_KEY_DEVELOPER_MODE, true);
        boolean enableMappingMode = activity.getIntent().getBooleanExtra(INTENT_KEY_MAPPING_MODE, false);
        boolean enablePreviewMode = activity.getIntent().getBooleanExtra(INTENT_KEY_PREVIEW_MODE, false);
        activity.getIntent().getBooleanExtra(INTENT_KEY_ADVANCED_FACE_TRACKING_MODE, false);
        String recommendationId = activity.getIntent().getStringExtra(INTENT_KEY_SURVEY_ID);
        String settingId = activity.getIntent().getStringExtra(INTENT_KEY_SETTING_ID);
        recommendationId = recommendationId == null ? "123" : recommendationId;
        settingId = settingId == null ? "123" : settingId;

        Configuration configuration = Configuration.builder()
                .setModelPath(PerfectLib.ModelPath.assets("model"))
                .setImageSource(imageSource)
                .setUserId("USER_ID_FOR_TRACKING")
                .setDeveloperMode(enableDeveloperMode)
                .setMappingMode(enableMappingMode)
                .setPreviewMode(enablePreviewMode)
                .setSkinCareRecommendationId(recommendationId, settingId)
                .build();

        // Passes the application context rather than the activity, and the outcome arrives through
        // initialCallback.
        PerfectLib.init(
                activity.getApplicationContext(),
                configuration,
                initialCallback);
    }

    private static void setupLog() {
        // Log to /sdcard/Documents/sdk_log/
        File path = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS), "sdk_log");
        // If a plain file already occupies the sdk_log path, it is deleted and replaced by a
        // directory; mkdir is enough there because the parent already exists.
        if (!path.exists()) {
            path.mkdirs();
        } else if (!path.isDirectory()) {
            path.delete();
            path.mkdir();
        }
        // Logcat receives messages from VERBOSE upward, while the file receives only ERROR and
        // above.
        PerfectLib.setDebugMode(DebugMode.builder()
                .enableLogcat(Log.VERBOSE)
                .enableFileLogger(path, Log.ERROR)
                .build());
    }

    /**
     * BAD keeps isOk false from the defaults and replaces the color with "#F3B701" and the message
     * with "Look Straight". Every other constant keeps its name-based color and an empty message.
     */
    public static WritableMap toResultMap(SkinCareQualityCheck.FaceFrontalQuality faceFrontalQuality) {
        WritableMap map = getDefaultQualityCheckMap(faceFrontalQuality);
        switch (faceFrontalQuality) {
            case BAD:
                map.putString("message", "Look Straight");
                map.putString("color", "#F3B701");
                break;
            default:
                map.putString("message", "");
        }
        return map;
    }

    public static WritableMap toResultMap(ShadeFinderQualityCheck.FaceFrontalQuality faceFrontalQuality) {
        WritableMap map = getDefaultQualityCheckMap(faceFrontalQuality);
        switch (faceFrontalQuality) {
            case BAD:
                map.putString("message", "Look Straight");
                map.putString("color", "#F3B701");
                break;
            default:
                map.putString("message", "");
        }
        return map;
    }

    /**
     * Skin care calls the dark case UNDER_EXPOSED, while the shade-finder overload below calls it
     * DARK; both get the same message and color.
     */
    public static WritableMap toResultMap(SkinCareQualityCheck.LightingQuality lightingQuality) {
        WritableMap map = getDefaultQualityCheckMap(lightingQuality);
        switch (lightingQuality) {
            case UNDER_EXPOSED:
                map.putString("message", "Too dark");
                map.putString("color", "#F3B701");
                break;
            case UNEVEN:
                map.putString("message", "Uneven");
                map.putString("color", "#F3B701");
                break;
            default:
                map.putString("message", "");
        }
        return map;
    }

    public static WritableMap toResultMap(ShadeFinderQualityCheck.LightingQuality lightingQuality) {
        WritableMap map = getDefaultQualityCheckMap(lightingQuality);
        switch (lightingQuality) {
            case DARK:
                map.putString("message", "Too dark");
                map.putString("color", "#F3B701");
                break;
            case UNEVEN:
                map.putString("message", "Uneven");
                map.putString("color", "#F3B701");
                break;
            default:
                map.putString("message", "");
        }
        return map;
    }

    /**
     * TOO_SMALL and OUT_OF_BOUNDARY each get their own message but share the override color, and
     * isOk stays false for both.
     */
    public static WritableMap toResultMap(SkinCareQualityCheck.FaceAreaQuality faceAreaQuality) {
        WritableMap map = getDefaultQualityCheckMap(faceAreaQuality);
        switch (faceAreaQuality) {
            case TOO_SMALL:
                map.putString("message", "Too Far Away");
                map.putString("color", "#F3B701");
                break;
            case OUT_OF_BOUNDARY:
                map.putString("message", "Move Backward");
                map.putString("color", "#F3B701");
                break;
            default:
                map.putString("message", "");
        }
        return map;
    }

    public static WritableMap toResultMap(ShadeFinderQualityCheck.FaceAreaQuality faceAreaQuality) {
        WritableMap map = getDefaultQualityCheckMap(faceAreaQuality);
        switch (faceAreaQuality) {
            case TOO_SMALL:
                map.putString("message", "Too Far Away");
                map.putString("color", "#F3B701");
                break;
            case OUT_OF_BOUNDARY:
                map.putString("message", "Move Backward");
                map.putString("color", "#F3B701");
                break;
            default:
                map.putString("message", "");
        }
        return map;
    }

    /**
     * Each product becomes a map of its two GUIDs, pushed in list order, and an empty list gives
     * an empty array.
     */
    public static ReadableArray toResultMap(List<ShadeFinderProduct> products) {
        WritableArray map = Arguments.createArray();
        products.forEach(p -> map.pushMap(toResultMap(p)));
        return map;
    }

    public static WritableMap toResultMap(ShadeFinderProduct shadeFinderProduct) {
        WritableMap map = Arguments.createMap();
        map.putString("skuGuid", shadeFinderProduct.getSkuGuid());
        map.putString("productGuid", shadeFinderProduct.getProductGuid());
        return map;
    }

    public static WritableMap toResultMap(ShadeFinderData data) {
        WritableMap map = Arguments.createMap();
        map.putBoolean("isValid", data.isValid());
        // Packs the RGB components as two-digit lowercase hex: R=255, G=128, B=0 gives "#ff8000".
        // A component above 255 would print more than two digits.
        map.putString("skinTone", String.format(
                "#%02x%02x%02x",
                data.getRgbSkinTone().getR(),
                data.getRgbSkinTone().getG(),
                data.getRgbSkinTone().getB()
        ));
        return map;
    }

    /**
     * Returns an empty ReadableArray by passing an empty list to the product-list overload.
     */
    public static ReadableArray emptyMap() {
        return toResultMap(new ArrayList<>());
    }

    /**
     * Works for any quality enum because it goes only by constant name. The message starts empty,
     * so each overload sets it only for its problem states.
     */
    private static <T extends Enum<T>> WritableMap getDefaultQualityCheckMap(T faceFrontalQuality) {
        WritableMap map = Arguments.createMap();
        map.putBoolean("isOk", getQualityCheckIsOk(faceFrontalQuality));
        map.putString("message", "");
        map.putString("color", getQualityCheckColor(faceFrontalQuality));
        return map;
    }

    private static <T extends Enum<T>> String getQualityCheckColor(T faceFrontalQuality) {
        // GOOD and NORMAL give "#1AAD21" and UNKNOWN gives "#6D6D6D". Every other name gives
        // "#CE4348", including each overload's problem states before they are overridden.
        switch (faceFrontalQuality.name()) {
            case "GOOD":
            case "NORMAL":
                return "#1AAD21";
            case "UNKNOWN":
                return "#6D6D6D";
            default:
                return "#CE4348";
        }
    }

    /**
     * True only for constants named GOOD or NORMAL, so UNKNOWN counts as not ok even though it
     * gets its own color.
     */
    public static <T extends Enum<T>> boolean getQualityCheckIsOk(T faceFrontalQuality) {
        return faceFrontalQuality.name().equals("GOOD") || faceFrontalQuality.name().equals("NORMAL");
    }

    private SdkUtility() {
        // forbidden constructor.
    }

}
