/* Stand-in for React Native (the host that loads this app's native modules): see README. */
package com.facebook.react;

import android.app.Application;
import java.util.List;

public abstract class ReactNativeHost {
  protected ReactNativeHost(Application application) {}

  protected abstract List<ReactPackage> getPackages();

  protected String getJSMainModuleName() {
    return "index.android";
  }

  public abstract boolean getUseDeveloperSupport();
}
