/*
 * Exposes the shade finder camera flow to JavaScript as a React Native module. Each bridge method
 * passes its Promise straight to the view manager given at construction, so that manager holds the
 * camera state and settles every promise. The module keeps no state of its own, so any required
 * call order, such as starting the camera before capture, is whatever the view manager enforces.
 */
package com.bradetro.perfectsdk.shadefinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class NSShadeFinder extends ReactContextBaseJavaModule {

  /**
   * getName returns this string, so JavaScript looks the module up by it, and renaming it breaks
   * those callers.
   */
  private final String TAG = "NSShadeFinder";
  private final NSShadeFinderViewManager shadeFinderViewManager;

  public NSShadeFinder(@Nullable ReactApplicationContext reactContext, NSShadeFinderViewManager shadeFinderViewManager) {
    super(reactContext);
    this.shadeFinderViewManager = shadeFinderViewManager;
  }

  @NonNull
  @Override
  public String getName() {
    return TAG;

  }
  @ReactMethod
  public void analyze(Promise promise) {
    shadeFinderViewManager.analyze(promise);
  }
  @ReactMethod
  public void close(Promise promise) {
    shadeFinderViewManager.close(promise);
  }
  @ReactMethod
  public void capture(Promise promise) {
    shadeFinderViewManager.capture(promise);
  }
  @ReactMethod
  public void reset(Promise promise) {
    shadeFinderViewManager.reset(promise);
  }
  @ReactMethod
  public void startCamera(Promise promise) {
    shadeFinderViewManager.startCamera(promise);
  }
  @ReactMethod
  public void syncProductInfo(Promise promise) {
    shadeFinderViewManager.syncProductInfo(promise);
  }
  @ReactMethod
  public void getProductInfo(Promise promise) {
    shadeFinderViewManager.getProductInfo(promise);
  }
}
