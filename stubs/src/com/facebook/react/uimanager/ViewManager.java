/* Stand-in for React Native (the host that loads this app's native modules): see README. */
package com.facebook.react.uimanager;

import android.view.View;
import com.facebook.react.bridge.BaseJavaModule;
import java.util.Map;

public abstract class ViewManager<T extends View> extends BaseJavaModule {
  protected abstract T createViewInstance(ThemedReactContext reactContext);

  public Map getExportedCustomDirectEventTypeConstants() {
    return null;
  }
}
