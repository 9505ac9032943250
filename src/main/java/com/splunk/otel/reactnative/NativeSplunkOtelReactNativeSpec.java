/*
 * Declares the native module surface that React Native JavaScript calls. Each @ReactMethod is
 * exposed to the JS side and takes a Promise as its last argument, through which the concrete
 * subclass hands back its result asynchronously. The methods cover setup through install, custom
 * workflows and events, session, user and endpoint state, screen navigation, web view integration,
 * and global attributes with typed getters and setters. Every method is abstract, so a subclass
 * must supply all of them.
 */
package com.splunk.otel.reactnative;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Spec for the SplunkOtelReactNative native module.
 */
public abstract class NativeSplunkOtelReactNativeSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * React Native finds the module under this name, which getName returns, so the JavaScript side
   * must request the same string.
   */
  public static final String NAME = "SplunkOtelReactNative";

  public NativeSplunkOtelReactNativeSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Nonnull
  @Override
  public String getName() {
    return NAME;
  }

  /**
   * JavaScript numbers reach Java as double, so an id passed from JS as 3 arrives here as 3.0.
   */
  @ReactMethod
  public abstract void customEndWorkflow(double id, Promise promise);

  @ReactMethod
  public abstract void customStartWorkflow(String workflowName, Promise promise);

  @ReactMethod
  public abstract void customTrackEvent(String eventName, ReadableMap properties, Promise promise);

  @ReactMethod
  public abstract void getEndpointConfiguration(Promise promise);

  @ReactMethod
  public abstract void getSessionState(Promise promise);

  @ReactMethod
  public abstract void getState(Promise promise);

  @ReactMethod
  public abstract void getUserState(Promise promise);

  @ReactMethod
  public abstract void globalAttributesContains(String key, Promise promise);

  @ReactMethod
  public abstract void globalAttributesGetAll(Promise promise);

  @ReactMethod
  public abstract void globalAttributesGetArray(String key, Promise promise);

  @ReactMethod
  public abstract void globalAttributesGetBoolean(String key, Promise promise);

  @ReactMethod
  public abstract void globalAttributesGetNumber(String key, Promise promise);

  @ReactMethod
  public abstract void globalAttributesGetString(String key, Promise promise);

  @ReactMethod
  public abstract void globalAttributesGetValue(String key, Promise promise);

  @ReactMethod
  public abstract void globalAttributesKeys(Promise promise);

  @ReactMethod
  public abstract void globalAttributesRemove(String key, Promise promise);

  @ReactMethod
  public abstract void globalAttributesRemoveAll(Promise promise);

  @ReactMethod
  public abstract void globalAttributesSetAll(ReadableMap attributes, Promise promise);

  @ReactMethod
  public abstract void globalAttributesSetAllInNameSpace(String key, ReadableMap attributes, Promise promise);

  /**
   * The nullable parameters here and in the three setters below let JavaScript pass null, so
   * implementations must handle a missing value.
   */
  @ReactMethod
  public abstract void globalAttributesSetArray(String key, @Nullable ReadableArray attributes, Promise promise);

  @ReactMethod
  public abstract void globalAttributesSetBoolean(String key, @Nullable Boolean attribute, Promise promise);

  @ReactMethod
  public abstract void globalAttributesSetNumber(String key, @Nullable Double attribute, Promise promise);

  @ReactMethod
  public abstract void globalAttributesSetString(String key, @Nullable String attribute, Promise promise);

  @ReactMethod
  public abstract void globalAttributesSize(Promise promise);

  @ReactMethod
  public abstract void globalAttributesValues(Promise promise);

  /**
   * install receives the config object and the endpoint list as bridge types, and reading them is
   * left to the subclass.
   */
  @ReactMethod
  public abstract void install(ReadableMap config, ReadableArray endpointConfiguration, Promise promise);

  /**
   * The view tag comes from JavaScript as a number and so arrives as double.
   */
  @ReactMethod
  public abstract void integrateWebViewWithBrowserRum(double viewTag, Promise promise);

  @ReactMethod
  public abstract void navigationTrack(String screenName, Promise promise);

  @ReactMethod
  public abstract void setEndpointConfiguration(@Nullable ReadableMap configuration, Promise promise);

  @ReactMethod
  public abstract void setUserTrackingMode(@Nullable String mode, Promise promise);
}
