/*
 * A React Native module that exposes the app's package name and version name as constants, read
 * from PackageManager.
 */
package com.pririmex.reactdigital

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.turbomodule.core.interfaces.TurboModule

/**
 * The module that RNPririmexDigitalPackage builds. Its constants describe the installed app.
 */
class RNPririmexDigitalModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext), TurboModule {
  override fun getName() = "RNPririmexDigital"

  override fun getConstants(): Map<String, Any> {
    // Flags are 0, so only the basic package info is read.
    val info = reactApplicationContext.packageManager.getPackageInfo(reactApplicationContext.packageName, 0)
    return hashMapOf(
      "packageName" to info.packageName,
      "versionName" to (info.versionName ?: ""),
    )
  }
}
