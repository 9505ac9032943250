package com.bradetro.perfectsdk;

/**
 * The outcome of SdkUtility.initSdk.
 */
public interface InitialCallback {
  void onInitialized();

  void onFailure(Throwable throwable);
}
