/*
 * Bridges a JavaScript app to the native SCD engine: JS calls the @ReactMethod functions, and the
 * engine reports back through promises and device events. init builds a TelemetryManager, then a
 * FirmwareUpdateService and an EngineBluetoothManager that both share it. Almost every bridged
 * call first checks that all three objects exist, then hands work to the Bluetooth manager or the
 * update service. Their callback objects resolve or reject the JS promise. catchAllExceptions
 * turns any exception thrown during the synchronous part of a call into an error callback or
 * promise rejection. invalidate releases the managers, so init must run again before further
 * calls.
 */
package com.telnonex.react

import android.os.Build
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.telnonex.CommandSendCallbacks
import com.telnonex.Logger
import com.telnonex.ResultCallbacks
import com.telnonex.ResultCallbacksBase
import com.telnonex.ResultPayloadCallbacks
import com.telnonex.RuntimeConfig
import com.telnonex.scd.EngineBluetoothManager
import com.telnonex.scd.EngineException
import com.telnonex.scd.ErrorPair
import com.telnonex.scd.FirmwareUpdateService
import com.telnonex.scd.HttpClient
import com.telnonex.scd.protocol.OdmCode
import com.telnonex.scd.protocol.types.DeviceInfo
import com.telnonex.scd.protocol.types.DeviceInfoP2
import com.telnonex.scd.telemetry.TelemetryManager
import com.telnonex.system.SystemBLEEngineException
import com.telnonex.system.SystemBluetoothEngineError
import com.telnonex.utils.CommandMapCreator
import com.telnonex.utils.DebugInfo
import com.telnonex.utils.EventDataConverter
import com.telnonex.utils.Utils
import org.json.JSONException
import org.json.JSONObject

/**
 * Native module exposed to React Native; its bridged methods receive JS numbers as Double or Int
 * and maps as ReadableMap.
 */
@Suppress("UNUSED_PARAMETER")
class SCDEngineReactModule(
  reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

  /**
   * JS reaches this module as NativeModules.SCDEngine, so changing this string breaks every JS
   * caller.
   */
  override fun getName() = "SCDEngine"

  /**
   * Set only by init and cleared by invalidate. While null, checkIfInitialized rejects every call
   * that needs it.
   */
  internal var bluetoothManager: EngineBluetoothManager? = null

  /**
   * The Bluetooth manager reports system Bluetooth events to JS through this emitter. It is
   * created once per module instance and reused across repeated init calls.
   */
  private val bluetoothEventsEmitter = ReactSystemEventsEmitter(this)

  /**
   * Engine-level emitter shared by the telemetry manager, the update service and the Bluetooth
   * manager. It is also used directly here to announce available firmware.
   */
  internal val engineEventsEmitter = ReactEngineEventsEmitter(this)

  private var telemetryManager: TelemetryManager? = null

  private var updateService: FirmwareUpdateService? = null

  /**
   * Throws NOT_INITIALIZED unless init has built all three collaborators. The `!!` dereferences
   * that follow each call rely on this check having passed.
   */
  private fun checkIfInitialized() {
    if (bluetoothManager == null || updateService == null || telemetryManager == null) {
      throw SystemBLEEngineException(SystemBluetoothEngineError.NOT_INITIALIZED)
    }
  }

  /**
   * With no eventData, JS listeners receive the event name with a null payload.
   */
  @JvmOverloads
  fun sendReactNativeEvent(eventName: String, eventData: WritableMap? = null) {
    reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(eventName, eventData)
  }

  /**
   * The address is written under both deviceId and deviceAddress, so JS may read either key for
   * the same value.
   */
  fun sendDeviceReactNativeEvent(eventName: String, deviceName: String, deviceAddress: String) {
    val eventData = Arguments.createMap()
    eventData.putString("deviceName", deviceName)
    eventData.putString("deviceId", deviceAddress)
    eventData.putString("deviceAddress", deviceAddress)
    sendReactNativeEvent(eventName, eventData)
  }

  /**
   * Converts the plain Kotlin map before emitting. A conversion failure surfaces as the declared
   * JSONException.
   */
  @Throws(JSONException::class)
  fun sendCustomReactNativeEvent(eventName: String, event: Map<String, Any>) {
    sendReactNativeEvent(eventName, parseKotlinMapToReactMap(event) as WritableMap?)
  }

  /**
   * Fills a fresh ReactEventData through EventDataConverter and returns the React map it builds.
   */
  @Throws(JSONException::class)
  internal fun parseKotlinMapToReactMap(kotlinMap: Map<String, Any>): WritableNativeMap {
    val eventData = ReactEventData()
    EventDataConverter.parseEventData(kotlinMap, eventData)
    return eventData.reactMap
  }

  /**
   * Called by React Native when the bridge is torn down. Both managers are closed and nulled, so
   * later calls fail checkIfInitialized until init runs again. JS then receives onRelease.
   */
  override fun invalidate() {
    Logger.trace("SCDEngineReactModule::invalidate()")
    bluetoothManager?.closeEverything()
    bluetoothManager = null
    telemetryManager?.closeEverything()
    telemetryManager = null
    super.invalidate()
    this.sendReactNativeEvent("onRelease")
  }

  /**
   * Builds a new map on every call with packetTypeId 0 and packetNameId 128. This method is used
   * both for direct device-info requests and, through CommandMapCreator, by the Bluetooth manager.
   */
  private fun createDeviceInfoCommandMap(): CommandMap {
    val commandNativeMap = WritableNativeMap()
    commandNativeMap.putInt("packetTypeId", 0)
    commandNativeMap.putInt("packetNameId", 128)
    return CommandMap(commandNativeMap)
  }

  /**
   * The catch clauses run from most specific to least. Engine errors keep their own ErrorPair, and
   * anything else becomes "Unexpected error" with the exception message or "Unknown reason". Only
   * exceptions thrown while code() runs are caught. A callback invoked after code() has returned
   * is outside this try.
   */
  private fun catchAllExceptions(callbacks: ResultCallbacksBase, code: () -> Unit) {
    try { code() } catch(e: SystemBLEEngineException) {
      callbacks.onError(e.error)
    } catch(e: EngineException) {
      callbacks.onError(e.errorPair)
    } catch(e: Exception) {
      callbacks.onError(ErrorPair("Unexpected error", e.message ?: "Unknown reason"))
    }
  }

  /**
   * Adapts a Promise to the callback form, so any caught error rejects the promise with the pair's
   * clazz as code and its message as text.
   */
  private fun catchAllExceptions(promise: Promise, code: () -> Unit) {
    catchAllExceptions(object : ResultCallbacksBase() {
      override fun onError(error: ErrorPair) = promise.reject(error.clazz, error.message)
    }) { code() }
  }

  /**
   * Sends the fixed device-info command with a 10-second timeout and parses the reply into one of
   * two types. If init has not run, the error goes to callbacks instead of being thrown.
   */
  fun getDeviceInfo(deviceId: String, callbacks: ResultPayloadCallbacks<DeviceInfo>) {
    Logger.trace("SCDEngineReactModule::getDeviceInfo()")
    catchAllExceptions(callbacks) {
      checkIfInitialized()
      bluetoothManager!!.sendCommand(Utils.sanitizeDeviceId(deviceId), createDeviceInfoCommandMap(), GET_DEVICE_INFO_INTERNAL_SEND_TIMEOUT_MS, object : CommandSendCallbacks() {
        override fun onSuccess(response: Map<String, Any>) {
          @Suppress("UNCHECKED_CAST")
          val payload = response["payload"] as Map<String, Any>
          // A payload carrying this key is parsed as DeviceInfoP2, and any other payload as plain
          // DeviceInfo. Both reach the caller typed as DeviceInfo.
          if (payload.containsKey("bradetroDeviceBootloaderVersion")) {
            Logger.debug("SCDEngineReactModule::getDeviceInfo()::success")
            callbacks.onSuccess(DeviceInfoP2.fromResponseMap(response))
          } else {
            callbacks.onSuccess(DeviceInfo.fromResponseMap(response))
          }
        }

        override fun onError(error: ErrorPair) {
          callbacks.onError(error.clazz, error.message)
        }
      })
    }
  }

  /**
   * Chains two asynchronous steps: first fetch device info, then pass it with the Bluetooth
   * manager to the update service. An error from either step is forwarded to callbacks unchanged.
   */
  fun checkFirmwareUpdateAvailability(deviceId: String, callbacks: ResultPayloadCallbacks<Boolean>) {
    Logger.trace("SCDEngineReactModule::checkFirmwareUpdateAvailability()")
    catchAllExceptions(callbacks) {
      checkIfInitialized()
      val sanitizedDeviceId = Utils.sanitizeDeviceId(deviceId)
      getDeviceInfo(sanitizedDeviceId, object : ResultPayloadCallbacks<DeviceInfo>() {
        override fun onSuccess(deviceInfo: DeviceInfo) {
          updateService!!.checkIfFirmwareUpdateAvailable(bluetoothManager!!, sanitizedDeviceId, deviceInfo, object : ResultPayloadCallbacks<Boolean>() {
            override fun onSuccess(firmwareUpdateAvailable: Boolean) {
              // Only a positive answer emits onFirmwareUpdateAvailable. A missing firmware version
              // is sent as an empty string rather than null.
              if(firmwareUpdateAvailable) {
                val firmwareVersion = FirmwareUpdateService.getFirmwareVersion(deviceId) ?: ""
                engineEventsEmitter.onFirmwareUpdateAvailable(deviceId, firmwareVersion)
              }
              callbacks.onSuccess(firmwareUpdateAvailable)
            }

            override fun onError(error: ErrorPair) {
              callbacks.onError(error)
            }
          })
        }

        override fun onError(error: ErrorPair) {
          callbacks.onError(error)
        }
      })
    }
  }

  /**
   * Safe to call again: any previous telemetry and Bluetooth managers are closed before new ones
   * replace them. The promise resolves with null only after every step succeeds. An unknown
   * buildType, region or environment string, or any other failure, rejects it.
   */
  @ReactMethod
  fun init(buildType: String, environment: String, region: String, promise: Promise) {
    Logger.trace("SCDEngineReactModule::init()")
    catchAllExceptions(promise) {
      // Runtime settings are applied before any manager is built.
      RuntimeConfig.setEngineSettings(
        RuntimeConfig.BuildType.fromString(buildType),
        RuntimeConfig.Region.fromString(region),
        RuntimeConfig.Environment.fromString(environment)
      )
      Logger.setLoggingLevel(Logger.LogLevel.INFO)
      if (telemetryManager != null) {
        Logger.debug("Calling init when engine was already initted")
      }
      telemetryManager?.closeEverything()
      // The telemetry manager must exist first, because the update service and the Bluetooth
      // manager both take it in their constructors.
      telemetryManager = TelemetryManager(reactApplicationContext, engineEventsEmitter)
      bluetoothManager?.closeEverything()
      updateService = FirmwareUpdateService(engineEventsEmitter, telemetryManager!!)
      // The Bluetooth manager gets the same device-info command builder used by getDeviceInfo,
      // plus the update service created just above.
      bluetoothManager = EngineBluetoothManager(reactApplicationContext, bluetoothEventsEmitter, engineEventsEmitter, telemetryManager!!, object : CommandMapCreator {
        override fun createGetDeviceInfo() = createDeviceInfoCommandMap()
      }, updateService!!)
      // Storage paths and the install id are set up after the managers are constructed.
      Utils.setFilesLocation(reactApplicationContext.filesDir.absolutePath)
      Utils.initInstallId()
      DebugInfo.setFilesLocation(reactApplicationContext.filesDir.absolutePath)
      Logger.debug(applicationVersion())
      Logger.critical("SCD Engine version: ${RuntimeConfig.getVersion()}")
      Logger.debug(systemVersion())
      Logger.debug("Environment $environment; Region $region; Build Type $buildType")
      Logger.debug("Code "+RuntimeConfig.getVersion())
      // These option names are only logged here, each with its current value from RuntimeConfig.
      val options = listOf("backgroundFirmwareUpdate", "forceFWUpdate", "experimental", "enableSetClock", "dev_forceMixedData207", "dev_forceMixedData503", "noAutoTLF")
      Logger.debug("Engine Runtime Options:")
      options.forEach { option ->
        Logger.debug("  $option ${RuntimeConfig.getOption(option)}")
      }
      promise.resolve(null)
    }
  }

  /**
   * Needs no init and never rejects.
   */
  @ReactMethod
  fun version(promise: Promise) {
    Logger.trace("SCDEngineReactModule::version()")
    promise.resolve(RuntimeConfig.getVersion())
  }

  private fun systemVersion(): String {
    return "OS version "+Build.VERSION.RELEASE+" SDK "+Build.VERSION.SDK_INT
  }

  /**
   * Reads versionName and versionCode from the host app's PackageInfo for the startup log.
   */
  private fun applicationVersion(): String {
      val pInfo = reactApplicationContext.packageManager.getPackageInfo(reactApplicationContext.packageName, 0)
     return "Application version "+pInfo.versionName+"("+pInfo.versionCode+")"
  }

  /**
   * Requires init even though the token is stored in HttpClient rather than on this module.
   */
  @ReactMethod
  fun setAuthToken(jwtToken: String, promise: Promise) {
    Logger.trace("SCDEngineReactModule::setJWTToken()")
    Logger.info("New JWT token set")
    catchAllExceptions(promise) {
      checkIfInitialized()
      HttpClient.setJWTToken(jwtToken)
      promise.resolve(null)
    }
  }

  @ReactMethod
  fun isBluetoothEnabled(promise: Promise) {
    Logger.trace("SCDEngineReactModule::isBluetoothEnabled()")
    catchAllExceptions(promise) {
      checkIfInitialized()
      promise.resolve(bluetoothManager!!.isBluetoothEnabled())
    }
  }

  /**
   * Double.toULong truncates the fraction and maps negative values and NaN to zero. For example,
   * 1500.7 becomes 1500 and -5 becomes 0.
   */
  @ReactMethod
  fun startScan(shouldFilterScan: Boolean, timeoutMS: Double, promise: Promise) {
    Logger.trace("SCDEngineReactModule::startScan()")
    catchAllExceptions(promise) {
      checkIfInitialized()
      bluetoothManager!!.startScan(shouldFilterScan, timeoutMS.toULong())
      promise.resolve(null)
    }
  }

  @ReactMethod
  fun stopScan(promise: Promise) {
    Logger.trace("SCDEngineReactModule::stopScan()")
    catchAllExceptions(promise) {
      checkIfInitialized()
      bluetoothManager!!.stopScan()
      promise.resolve(null)
    }
  }

  /**
   * Resolves with true once checkedConnect reports success. The deviceId is passed as received,
   * without sanitizeDeviceId.
   */
  @ReactMethod
  fun connect(deviceId: String, timeoutMS: Double, promise: Promise) {
    Logger.trace("SCDEngineReactModule::connect()")
    catchAllExceptions(promise) {
      checkIfInitialized()
      bluetoothManager!!.checkedConnect(deviceId, timeoutMS.toULong(), object : ResultCallbacks() {
        override fun onError(error: ErrorPair) {
          promise.reject(error.toString(), error.message)
        }

        override fun onSuccess() {
          promise.resolve(true)
        }
      })
    }
  }

  /**
   * Behaves exactly like connect.
   */
  @ReactMethod
  fun initialConnect(deviceId: String, timeoutMS: Double, promise: Promise) {
    Logger.trace("SCDEngineReactModule::initialConnect()")
    connect(deviceId, timeoutMS, promise)
  }

  @ReactMethod
  fun disconnect(deviceId: String, promise: Promise) {
    Logger.trace("SCDEngineReactModule::disconnect()")
    catchAllExceptions(promise) {
      checkIfInitialized()
      bluetoothManager!!.disconnect(Utils.sanitizeDeviceId(deviceId), object : ResultCallbacks() {
        override fun onError(error: ErrorPair) {
          promise.reject(error.clazz, error.message)
        }

        override fun onSuccess() {
          promise.resolve(true)
        }
      })
    }
  }

  /**
   * Forwards the JS command map with a 10-second timeout and resolves with the reply converted
   * back into a React map.
   */
  @ReactMethod
  fun sendCommand(deviceId: String, command: ReadableMap, promise: Promise) {
    Logger.trace("SCDEngineReactModule::sendCommand()")
    catchAllExceptions(promise) {
      checkIfInitialized()
      bluetoothManager!!.sendCommand(Utils.sanitizeDeviceId(deviceId), CommandMap(command), SEND_COMMAND_TIMEOUT_MS, object : CommandSendCallbacks() {
        override fun onSuccess(returnValue: Map<String, Any>) {
          Logger.debug("SCDEngineReactModule::sendCommand()::success")
          val response = parseKotlinMapToReactMap(returnValue)
          // The React map is re-parsed as JSON only to pretty-print it with four-space indentation
          // in the debug log.
          Logger.debug("SCDEngineReactModule::sendCommand()::response:\n"+
                  JSONObject(response.toString()).toString(4))
          promise.resolve(response)
        }

        override fun onError(error: ErrorPair) {
          promise.reject(error.clazz, error.message)
        }
      })
    }
  }

  /**
   * Resolves with null at once and does not require init.
   */
  @ReactMethod
  fun sendAsynchronousLogEventAR(deviceId: String, logAR: ReadableMap, promise: Promise) {
    Logger.trace("SCDEngineReactModule::sendAsynchronousLogEventAR()")
    promise.resolve(null)
  }

  /**
   * The promise resolves with null or rejects only when the Bluetooth manager reports the transfer
   * outcome through the callbacks.
   */
  @ReactMethod
  fun transferFile(deviceId: String, uri: String, fileVersion: Int, promise: Promise) {
    Logger.debug("SCDEngineReactModule::transferFile()")
    catchAllExceptions(promise) {
      checkIfInitialized()
      Logger.debug("deviceId $deviceId uri $uri fileVersion $fileVersion promise $promise")
      bluetoothManager!!.startFileTransfer(deviceId, uri, fileVersion, object: ResultCallbacks() {
        override fun onError(error: ErrorPair) {
          Logger.debug("SCDEngineReactModule::transferFile() failure "+error.message)
          promise.reject(error.clazz, error.message)
        }
        override fun onSuccess() {
          Logger.debug("SCDEngineReactModule::transferFile() success")
          promise.resolve(null)
        }
      })
    }
  }

  @ReactMethod
  fun pushRelatedData(timestamp: Int, relatedData: ReadableMap, promise: Promise) {
    Logger.trace("SCDEngineReactModule::pushRelatedData()")
    catchAllExceptions(promise) {
      checkIfInitialized()
      Logger.info("module pushRelatedData timestamp $timestamp");
      // Int.toUInt keeps the bit pattern, so a negative JS timestamp such as -1 becomes
      // 4294967295.
      bluetoothManager!!.pushRelatedData(timestamp.toUInt(), CommandMap(relatedData), object: ResultCallbacks() {
        override fun onError(error: ErrorPair) {
          promise.reject(error.clazz, error.message)
        }

        override fun onSuccess() {
          promise.resolve(null)
        }
      })
    }
  }

  /**
   * Resolves with the Boolean result. A true result has already emitted onFirmwareUpdateAvailable
   * through checkFirmwareUpdateAvailability.
   */
  @ReactMethod
  fun checkAvailableFirmwareUpdate(deviceId: String, promise: Promise) {
    Logger.trace("SCDEngineReactModule::checkAvailableFirmwareUpdate()")
    catchAllExceptions(promise) {
      checkIfInitialized()
      checkFirmwareUpdateAvailability(Utils.sanitizeDeviceId(deviceId), object : ResultPayloadCallbacks<Boolean>() {
        override fun onSuccess(returnValue: Boolean) {
          promise.resolve(returnValue)
        }

        override fun onError(error: ErrorPair) {
          promise.reject(error.clazz, error.message)
        }
      })
    }
  }

  @ReactMethod
  fun updateFirmware(deviceId: String, promise: Promise) {
    Logger.trace("SCDEngineReactModule::updateFirmware()")
    catchAllExceptions(promise) {
      checkIfInitialized()
      // When dfuConnect returns true, its callbacks settle the promise. When it returns false, the
      // code falls through to a fresh device-info read.
      if (!bluetoothManager!!.dfuConnect(Utils.sanitizeDeviceId(deviceId), UPDATE_FIRMWARE_CONNECT_TIMEOUT_MS, object: ResultCallbacks() {
        override fun onError(error: ErrorPair) {
          promise.reject(error.clazz, error.message)
        }

        override fun onSuccess() {
          promise.resolve(null)
        }
      })) {
        // The odmEnum from the device info selects the OdmCode passed to startFirmwareUpdate,
        // whose callbacks then settle the promise.
        getDeviceInfo(deviceId, object : ResultPayloadCallbacks<DeviceInfo>() {
          override fun onSuccess(deviceInfo: DeviceInfo) {
            bluetoothManager!!.startFirmwareUpdate(deviceId, OdmCode.fromUByte(deviceInfo.odmEnum), true, object: ResultCallbacks() {
              override fun onSuccess() {
                promise.resolve(null)
              }

              override fun onError(error: ErrorPair) {
                promise.reject(error.clazz, error.message)
              }
            })
          }

          override fun onError(error: ErrorPair) {
            promise.reject(error.clazz, error.message)
          }
        })
      }
    }
  }

  /**
   * Does not require init. After lowercasing and trimming, " Yes " becomes true and "NO" becomes
   * false, while a value such as "1" throws RUNTIME_OPTION_INVALID_VALUE and rejects the promise.
   * The promise resolves with whatever RuntimeConfig.setOption returns.
   */
  @ReactMethod
  fun setOption(name: String, proposedValue: String, promise: Promise) {
    Logger.trace("SCDEngineReactModule::setOption($name, $proposedValue)")
    catchAllExceptions(promise) {
      val value = proposedValue.lowercase().trim()
      val booleanValue = when (value) {
        "true", "yes"   -> true
        "false", "no"   -> false
        else -> throw EngineException(SystemBluetoothEngineError.RUNTIME_OPTION_INVALID_VALUE)
      }
      promise.resolve(RuntimeConfig.setOption(name, booleanValue))
    }
  }

  /**
   * React Native's NativeEventEmitter calls addListener and removeListeners on the module. Events
   * are emitted through sendReactNativeEvent whether or not these are called.
   */
  @ReactMethod
  fun addListener(eventName: String) {
  }

  @ReactMethod
  fun removeListeners(count: Int) {
  }

  companion object {
    /**
     * Each timeout is 10,000 milliseconds, that is 10 seconds.
     */
    private const val GET_DEVICE_INFO_INTERNAL_SEND_TIMEOUT_MS = 10_000UL
    private const val SEND_COMMAND_TIMEOUT_MS = 10_000UL
    private const val SEND_EVENT_AR_COMMAND_TIMEOUT_MS = 10_000L
    private const val UPDATE_FIRMWARE_CONNECT_TIMEOUT_MS = 10_000UL
    private const val GET_DEVICE_TIME_INTERNAL_SEND_TIMEOUT_MS = 10_000L
  }


}
