/* Stand-in for React Native (the host that loads this app's native modules): see README. */
package com.facebook.react.bridge;

import java.util.Map;

public abstract class BaseJavaModule implements NativeModule {
  public Map<String, Object> getConstants() {
    return null;
  }

  @Override
  public void invalidate() {}
}
