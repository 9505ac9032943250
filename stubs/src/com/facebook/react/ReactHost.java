/* Stand-in for React Native (the host that loads this app's native modules): see README. */
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

/** Runs the app's React instance: holds its packages and hands out their modules by name. */
public interface ReactHost {
  ReactApplicationContext getCurrentReactContext();

  NativeModule getNativeModule(String name);

  /** The view manager of that name from the app's packages, as the renderer finds it. */
  ViewManager getViewManager(String name);
}
