/* Stand-in for React Native (the host that loads this app's native modules): see README. */
package com.facebook.react.defaults

import android.app.Application
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

abstract class DefaultReactNativeHost protected constructor(application: Application) :
    ReactNativeHost(application) {
  protected open val isNewArchEnabled: Boolean
    get() = false

  protected open val isHermesEnabled: Boolean
    get() = true

  internal fun packages(): List<ReactPackage> = getPackages()
}
