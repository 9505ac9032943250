/*
 * Exposes one native module to React Native's TurboModule system: getModule builds it by name, and
 * the info provider advertises that same name, so the two strings must match.
 */
package com.pririmex.reactdigital

import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class RNPririmexDigitalPackage : TurboReactPackage() {
  /**
   * A fresh module is built for each call, and any other name yields null.
   */
  override fun getModule(
    name: String,
    reactContext: ReactApplicationContext
  ): NativeModule? =
    when (name) {
      "RNPririmexDigital" -> RNPririmexDigitalModule(reactContext)
      else -> null
    }

  override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
    hashMapOf(
      "RNPririmexDigital" to ReactModuleInfo(
        "RNPririmexDigital", // name
        "RNPririmexDigital", // className
        false, // canOverrideExistingModule
        false, // needsEagerInit
        true, // hasConstants
        false, // isCxxModule
        true, // isTurboModule
      )
    )
  }
}
