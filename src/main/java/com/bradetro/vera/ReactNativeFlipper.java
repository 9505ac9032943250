/*
 * Exposes a static initializer hook whose empty body gives calls no effect.
 */
package com.bradetro.vera;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

public class ReactNativeFlipper {
  public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {
  }
}
