/*
 * Configures the Android process for a React Native app: the host object supplies the packages,
 * the JS entry module and engine flags, and the React host is built from it. At startup, onCreate
 * initializes Insider, loads React Native, starts Branch, then installs an HTTP response cache,
 * logging each step. The last three steps sit in separate try blocks, so a failure in one does not
 * stop the others.
 */
package com.bradetro.vera

import android.app.Application
import android.net.http.HttpResponseCache
import android.util.Log
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.pelteno.insider.Insider
import io.branch.rnbranch.RNBranchModule
import java.io.File
import java.io.IOException

class MainApplication : Application(), ReactApplication {

  /**
   * With developer support off, the app uses its bundled JS instead of a dev server; Hermes and
   * the new architecture are both switched on.
   */
  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        protected override fun getPackages(): List<ReactPackage> =
            PackageList(this).packages
        override fun getJSMainModuleName(): String = "index"
        override fun getUseDeveloperSupport() = false
        protected override val isHermesEnabled: Boolean = true
        override val isNewArchEnabled: Boolean = true
      }

  /**
   * A getter, so every read calls DefaultReactHost with the host above rather than storing a
   * value.
   */
  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()

    // This call is outside every try block, so an exception here aborts the rest of onCreate.
    Insider.Instance.init(this, "your-insider-partner-name")
    Log.d("VeraMainApplication", "onCreate::start")
    
    try {
      Log.d("VeraMainApplication", "Loading React Native...")
      loadReactNative(this)
      Log.d("VeraMainApplication", "React Native loaded successfully")
    } catch (e: Exception) {
      Log.e("VeraMainApplication", "Failed to load React Native: ${e.message}", e)
    }

    try {
      Log.d("VeraMainApplication", "Initializing Branch SDK...")
      RNBranchModule.enableLogging()
      Log.d("VeraMainApplication", "Branch logging enabled")
      
      RNBranchModule.getAutoInstance(this)
      Log.d("VeraMainApplication", "Branch SDK initialized successfully")
    } catch (e: Exception) {
      Log.e("VeraMainApplication", "Branch SDK initialization failed: ${e.message}", e)
      e.printStackTrace()
    }
    
    Log.d("VeraMainApplication", "Setting up HTTP cache...")
    try {
      val httpCacheDir = File(cacheDir, "http")
      Log.d("VeraMainApplication", "Cache dir: ${httpCacheDir.absolutePath}")
      // 50 * 1024 * 1024 is 52,428,800 bytes. It is computed as an Int and then widened, which is
      // fine because it is far below Int.MAX_VALUE.
      val httpCacheSize = (50 * 1024 * 1024).toLong() // 50 MiB
      HttpResponseCache.install(httpCacheDir, httpCacheSize)
      Log.d("VeraMainApplication", "HTTP response cache installed successfully")
    } catch (e: IOException) {
      Log.e("VeraMainApplication", "HTTP response cache installation failed: ${e.message}", e)
    }
    Log.d("VeraMainApplication", "onCreate::end")
  }
}
