package com.telnonex.react

import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

/**
 * Registers the SCDEngine module with React Native. The engine has no views.
 */
class SCDEngineReactPackage : TurboReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    when (name) {
      "SCDEngine" -> SCDEngineReactModule(reactContext)
      else -> null
    }

  override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
    hashMapOf(
      "SCDEngine" to ReactModuleInfo(
        "SCDEngine", // name
        SCDEngineReactModule::class.java.name, // className
        false, // canOverrideExistingModule
        false, // needsEagerInit
        false, // hasConstants
        false, // isCxxModule
        false, // isTurboModule
      )
    )
  }
}
