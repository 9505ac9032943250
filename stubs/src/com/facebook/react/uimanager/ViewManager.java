/* Stand-in for React Native (the host that loads this app's native modules): see README. */
package com.facebook.react.uimanager;

import android.view.View;
import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.annotations.ReactProp;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public abstract class ViewManager<T extends View> extends BaseJavaModule {
  protected abstract T createViewInstance(ThemedReactContext reactContext);

  public Map getExportedCustomDirectEventTypeConstants() {
    return null;
  }

  /** Sets each prop of the map through the manager's @ReactProp setter of that name, as the renderer does. */
  public void updateProperties(T view, ReadableMap props) {
    for (Method method : getClass().getMethods()) {
      ReactProp prop = method.getAnnotation(ReactProp.class);
      if (prop == null || !props.hasKey(prop.name())) continue;
      Object value;
      switch (props.getType(prop.name())) {
        case Null: value = null; break;
        case Boolean: value = props.getBoolean(prop.name()); break;
        // Every number goes in as a Double, so a setter taking int or float makes invoke throw
        // IllegalArgumentException, which the catches below do not handle; React Native converts
        // the number to the setter's own parameter type.
        case Number: value = props.getDouble(prop.name()); break;
        case String: value = props.getString(prop.name()); break;
        case Map: value = props.getMap(prop.name()); break;
        default: value = props.getArray(prop.name());
      }
      try {
        method.invoke(this, view, value);
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      } catch (InvocationTargetException e) {
        if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
        throw new IllegalStateException(e.getCause());
      }
    }
  }
}
