/*
 * Exposes the skin care camera and analysis flow to JavaScript as a React Native module,
 * forwarding each call to the view manager supplied at construction. Most methods pass their
 * Promise on unsettled, leaving the manager to resolve or reject it. showAnalysis is the
 * exception: it takes no promise and first converts the JavaScript array into a list of strings.
 */
package com.bradetro.perfectsdk.skincare;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class NSSkinCare extends ReactContextBaseJavaModule {

  private final NSSkinCareViewManager skinCareViewManager;

  public NSSkinCare(@Nullable ReactApplicationContext reactContext, NSSkinCareViewManager skinCareViewManager) {
    super(reactContext);
    this.skinCareViewManager = skinCareViewManager;
  }

  @NonNull
  @Override
  public String getName() {
    // JavaScript reaches this module under this literal name, so changing it breaks callers.
    return "NSSkinCare";
  }

  @ReactMethod
  public void reset(Promise promise) {
    skinCareViewManager.reset(promise);
  }

  @ReactMethod
  public void close(Promise promise) {
    skinCareViewManager.close(promise);
  }

  @ReactMethod
  public void capture(Promise promise) {
    skinCareViewManager.capture(promise);
  }

  @ReactMethod
  public void analyze(Promise promise) {
    skinCareViewManager.analyze(promise);
  }

  @ReactMethod
  public void showAnalysis(ReadableArray array) {
    List<String> imagePaths = new ArrayList<>();
    imagePaths = array.toArrayList().stream().map(Object::toString).collect(Collectors.toList());;
    skinCareViewManager.showAnalysis(imagePaths);
  }

  @ReactMethod
  public void startCamera(Promise promise) {
    skinCareViewManager.startCamera(promise);
  }

}
