/* Stand-in for React Native (the host that loads this app's native modules): see README. */
package com.facebook.react.defaults

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import java.util.WeakHashMap

object DefaultReactHost {
  /**
   * Hosts are kept per ReactNativeHost, and a host is dropped once its ReactNativeHost is no
   * longer referenced, since the keys are weak; React Native keeps a single host for the whole
   * process.
   */
  private val reactHosts = WeakHashMap<ReactNativeHost, ReactHost>()

  /** One host for the app's ReactNativeHost, holding its packages. */
  @JvmStatic
  fun getDefaultReactHost(context: Context, reactNativeHost: ReactNativeHost): ReactHost {
    check(DefaultNewArchitectureEntryPoint.loaded) { "React Native is not loaded" }
    return reactHosts.getOrPut(reactNativeHost) { object : ReactHost {
      private val reactContext = ReactApplicationContext(context)
      private val packages = (reactNativeHost as DefaultReactNativeHost).packages()
      private val modules = HashMap<String, NativeModule>()

      override fun getCurrentReactContext() = reactContext

      @Synchronized
      override fun getNativeModule(name: String): NativeModule? =
          modules[name] ?: packages.firstNotNullOfOrNull { reactPackage ->
            if (reactPackage is TurboReactPackage) reactPackage.getModule(name, reactContext)
            else reactPackage.createNativeModules(reactContext).firstOrNull { it.name == name }
          }?.also { modules[name] = it }

      @Synchronized
      override fun getViewManager(name: String): ViewManager<*>? =
          packages.flatMap { it.createViewManagers(reactContext) }.firstOrNull { it.name == name }
    } }
  }
}
