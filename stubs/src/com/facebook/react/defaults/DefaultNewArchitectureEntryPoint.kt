/* Stand-in for React Native (the host that loads this app's native modules): see README. */
package com.facebook.react.defaults

import android.util.Log

/** Loading React Native: here only the flag that the host checks before it starts. */
object DefaultNewArchitectureEntryPoint {
  @JvmStatic
  var loaded = false
    private set

  @JvmStatic
  fun load() {
    loaded = true
    Log.d("ReactNative", "React Native loaded")
  }
}
