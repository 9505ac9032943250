/* Stand-in for React Native (the host that loads this app's native modules): see README. */
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

/** Runs the app's React instance: holds its packages and hands out their modules by name. */
public interface ReactHost {
  ReactApplicationContext getCurrentReactContext();

  NativeModule getNativeModule(String name);
}
