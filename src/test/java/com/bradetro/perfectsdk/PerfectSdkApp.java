package com.bradetro.perfectsdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import androidx.core.app.ComponentActivity;

import com.bradetro.perfectsdk.shadefinder.NSShadeFinderViewManager;
import com.bradetro.perfectsdk.skincare.NSSkinCareViewManager;
import com.bradetro.vera.MainApplication;
import com.facebook.react.ReactHost;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.renvivel.licenseserver.LicenseServerStandIn;
import com.renvivel.perfectlib.PerfectLib;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app around the shade finder and skin care views: the app's React host over its PackageList,
 * a resumed activity, and the SDK's licence server stand-in that the SDK is pointed at.
 */
public final class PerfectSdkApp {
  public final MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
  public final LicenseServerStandIn licenseServer;
  public final ReactHost host;
  public final ReactApplicationContext js;
  public final ComponentActivity activity;

  public PerfectSdkApp() throws Exception {
    // Each test is a new app process: the statics that would start fresh are cleared.
    setStatic(PerfectLib.class, "state", PerfectLib.State.UNINITIALIZED);
    for (Class<?> views : new Class<?>[] {NSShadeFinderViewManager.class, NSSkinCareViewManager.class}) {
      setStatic(views, "isSdkInitialized", false);
      setStatic(views, "isSdkInitializing", false);
    }
    licenseServer = new LicenseServerStandIn().start();
    System.setProperty("perfectlib.server", licenseServer.baseUrl());
    host = application.getReactHost();
    js = host.getCurrentReactContext();
    activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
    js.onHostResume(activity);
  }

  private static void setStatic(Class<?> type, String name, Object value) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }

  public void grantCamera() {
    shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
  }

  public void stop() {
    licenseServer.stop();
  }

  /** Runs the main thread until the condition holds, for at most 10 s (the SDK works on other threads too). */
  public void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      Thread.sleep(10);
    }
  }

  /** The events a view sent to JS under the name, as maps. */
  public List<Map<String, Object>> events(String name) {
    return js.emitted.stream()
      .filter(call -> call.get(0).equals("receiveEvent") && call.get(2).equals(name))
      .map(call -> call.get(3) == null ? Map.<String, Object>of() : (Map<String, Object>) ((WritableNativeMap) call.get(3)).toHashMap())
      .collect(Collectors.toList());
  }

  /** Calls a module method as JS does and waits for its promise. */
  public Outcome call(Consumer<Promise> method) throws InterruptedException {
    Outcome outcome = new Outcome();
    method.accept(outcome);
    await(() -> outcome.settled);
    return outcome;
  }

  /** What a promise was settled with. */
  public static final class Outcome implements Promise {
    public volatile boolean settled;
    public Object value;
    public Throwable error;
    public String message;

    /** The error type a view rejected with: its message up to the colon. */
    public String errorType() {
      return message.substring(0, message.indexOf(':'));
    }

    @Override public void resolve(Object value) { this.value = value; settled = true; }
    @Override public void reject(String code, String message) { this.message = message; settled = true; }
    @Override public void reject(String code, Throwable throwable) { reject(throwable); }
    @Override public void reject(String code, String message, Throwable throwable) { reject(throwable); }
    @Override public void reject(Throwable throwable) { error = throwable; message = throwable.getMessage(); settled = true; }
    @Override public void reject(Throwable throwable, WritableMap userInfo) { reject(throwable); }
    @Override public void reject(String code, WritableMap userInfo) { reject(code, (String) null); }
    @Override public void reject(String code, Throwable throwable, WritableMap userInfo) { reject(throwable); }
    @Override public void reject(String code, String message, WritableMap userInfo) { reject(code, message); }
    @Override public void reject(String code, String message, Throwable throwable, WritableMap userInfo) { reject(throwable); }
    @Override public void reject(String message) { reject(null, message); }
  }
}
