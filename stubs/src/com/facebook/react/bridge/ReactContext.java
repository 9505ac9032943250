/* Stand-in for React Native (the host that loads this app's native modules): see README. */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Context of the React instance. A JS module handed out by getJSModule records and prints each
 * call made on it, as the events that JS would receive.
 */
public class ReactContext extends ContextWrapper {
  /** Each call sent to JS: the method name followed by its arguments. */
  public final List<List<Object>> emitted = new CopyOnWriteArrayList<>();

  private volatile Activity currentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  /** The host calls this as its activity comes to the front. */
  public void onHostResume(Activity activity) {
    currentActivity = activity;
  }

  /** The activity in front, or null before the host has one. */
  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
        (proxy, method, args) -> {
          if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
          Object[] values = args == null ? new Object[0] : args;
          List<Object> call = new ArrayList<>();
          call.add(method.getName());
          call.addAll(Arrays.asList(values));
          emitted.add(call);
          System.out.println("JS <- " + jsInterface.getSimpleName() + "." + method.getName() + " " + Arrays.toString(values));
          return null;
        }));
  }
}
