package com.bradetro.perfectsdk.perfectlib;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.Nullable;

import com.bradetro.perfectsdk.InitialCallback;
import com.bradetro.perfectsdk.util.SdkUtility;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

/**
 * Initializes PerfectLib for a view's settings prop and settles the promise with the outcome.
 */
public class PerfectLibWrapper {
  private static final String TAG = "PerfectLibWrapper";
  private final ReactApplicationContext reactContext;

  public PerfectLibWrapper(ReactApplicationContext reactContext) {
    this.reactContext = reactContext;
  }

  /**
   * Init runs on the current activity. The SDK's configuration takes nothing from the settings,
   * so they are only logged. The promise resolves once PerfectLib is initialized, whatever its
   * licence grants, and rejects when init fails or there is no activity.
   */
  public void initWith(@Nullable ReadableMap settings, Promise promise) {
    Log.d(TAG, "[initWith] settings=" + settings);
    Activity activity = reactContext.getCurrentActivity();
    if (activity == null) {
      promise.reject("E_NO_ACTIVITY", "PerfectLib needs a current activity to initialize");
      return;
    }
    SdkUtility.initSdk(activity, new InitialCallback() {
      @Override
      public void onInitialized() {
        promise.resolve(null);
      }

      @Override
      public void onFailure(Throwable throwable) {
        promise.reject(throwable);
      }
    });
  }
}
