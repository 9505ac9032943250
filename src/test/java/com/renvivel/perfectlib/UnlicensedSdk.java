package com.renvivel.perfectlib;

import com.bradetro.perfectsdk.InitialCallback;
import com.bradetro.perfectsdk.PerfectSdkApp;
import com.bradetro.perfectsdk.util.SdkUtility;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app started, and the SDK initialised through the app's own SdkUtility.initSdk, with the
 * licence server stand-in refusing the licence; and callbacks that record the calls made to them.
 */
final class UnlicensedSdk {
  static final String REFUSAL = "Doesn't have a valid license.";
  final PerfectSdkApp app;
  private final List<Object[]> calls = new CopyOnWriteArrayList<>();

  UnlicensedSdk() throws Exception {
    app = new PerfectSdkApp();
    SdkUtility.initSdk(app.activity, callback(InitialCallback.class));
    awaitCall();
  }

  /** A callback that records each call: its method's name and first argument. */
  <T> T callback(Class<T> type) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      if (method.getDeclaringClass() == Object.class) {
        return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : type.getName();
      }
      calls.add(new Object[] {method.getName(), args == null ? null : args[0]});
      return null;
    }));
  }

  /** Takes the first call recorded, once there is one (the SDK works on other threads too). */
  Object[] awaitCall() throws InterruptedException {
    app.await(() -> !calls.isEmpty());
    return calls.remove(0);
  }

  /** The message of the failure the first call reported; it is taken. */
  String awaitFailure() throws InterruptedException {
    Object[] call = awaitCall();
    if (!"onFailure".equals(call[0]) && !"error".equals(call[0])) {
      throw new AssertionError("Expected a failure, got " + call[0] + "(" + call[1] + ")");
    }
    return ((Throwable) call[1]).getMessage();
  }
}
