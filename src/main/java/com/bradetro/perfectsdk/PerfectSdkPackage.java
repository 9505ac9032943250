/*
 * React Native asks this package for its native modules and its view managers in two separate
 * calls. The lazy getters keep a single manager of each kind, so the module and the registered
 * view are backed by the same object whichever list is built first. Each manager is created with
 * the context of the first call that needs it.
 */
package com.bradetro.perfectsdk;

import androidx.annotation.NonNull;

import com.bradetro.perfectsdk.shadefinder.NSShadeFinder;
import com.bradetro.perfectsdk.shadefinder.NSShadeFinderViewManager;
import com.bradetro.perfectsdk.skincare.NSSkinCare;
import com.bradetro.perfectsdk.skincare.NSSkinCareViewManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

/**
 * Registers the shade finder and skin care modules and their views. Each module hands its calls
 * to the view manager of its view, so both come from one manager instance.
 */
public class PerfectSdkPackage implements ReactPackage {
  /**
   * Null until the first call to its getter. The same instance is then returned to both lists.
   */
  private NSShadeFinderViewManager shadeFinderViewManager;
  private NSSkinCareViewManager skinCareViewManager;

  /**
   * Synchronized so that two callers can't each build a manager and end up holding different
   * instances.
   */
  private synchronized NSShadeFinderViewManager shadeFinderViewManager(ReactApplicationContext reactContext) {
    if (shadeFinderViewManager == null) {
      shadeFinderViewManager = new NSShadeFinderViewManager(reactContext);
    }
    return shadeFinderViewManager;
  }

  private synchronized NSSkinCareViewManager skinCareViewManager(ReactApplicationContext reactContext) {
    if (skinCareViewManager == null) {
      skinCareViewManager = new NSSkinCareViewManager(reactContext);
    }
    return skinCareViewManager;
  }

  @NonNull
  @Override
  public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
    // Arrays.asList gives a fixed-size list, so callers can't add to it.
    return Arrays.asList(
      new NSShadeFinder(reactContext, shadeFinderViewManager(reactContext)),
      new NSSkinCare(reactContext, skinCareViewManager(reactContext)));
  }

  @NonNull
  @Override
  public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
    return Arrays.asList(shadeFinderViewManager(reactContext), skinCareViewManager(reactContext));
  }
}
