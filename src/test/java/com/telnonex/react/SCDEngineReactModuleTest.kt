package com.telnonex.react

import android.bluetooth.BluetoothAdapter
import android.os.Looper
import com.bradetro.vera.MainApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.telnonex.device.FakeScdDevice
import com.telnonex.utils.Utils
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Each job of the SCDEngine module as JS calls it: the module comes from the React Native host
 * over the app's PackageList, and the device is the stand-in peripheral.
 */
@RunWith(RobolectricTestRunner::class)
class SCDEngineReactModuleTest {
  private lateinit var engine: SCDEngineReactModule
  private lateinit var js: ReactApplicationContext
  private val app get() = RuntimeEnvironment.getApplication()

  /** What a promise was settled with: the resolved value, or the rejection code and message. */
  private class Outcome : Promise {
    var settled = false
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    override fun resolve(value: Any?) { settled = true; this.value = value }
    override fun reject(code: String?, message: String?) { settled = true; this.code = code; this.message = message }
    override fun reject(code: String?, throwable: Throwable?) = reject(code, throwable?.message)
    override fun reject(code: String?, message: String?, throwable: Throwable?) = reject(code, message)
    override fun reject(throwable: Throwable?) = reject(null, throwable?.message)
    override fun reject(throwable: Throwable?, userInfo: WritableMap?) = reject(null, throwable?.message)
    override fun reject(code: String?, userInfo: WritableMap?) = reject(code, null as String?)
    override fun reject(code: String?, throwable: Throwable?, userInfo: WritableMap?) = reject(code, throwable?.message)
    override fun reject(code: String?, message: String?, userInfo: WritableMap?) = reject(code, message)
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = reject(code, message)
    override fun reject(message: String?) = reject(null, message)
  }

  private fun call(job: (Promise) -> Unit): Outcome = Outcome().also { job(it); idle() }

  private fun idle(forMillis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(forMillis))

  private fun map(vararg entries: Pair<String, Any>) = WritableNativeMap().apply {
    entries.forEach { (key, value) ->
      when (value) {
        is Int -> putInt(key, value)
        is String -> putString(key, value)
        is WritableNativeMap -> putMap(key, value)
        is WritableNativeArray -> putArray(key, value)
      }
    }
  }

  /** The events sent to JS under a name, as maps. */
  private fun events(name: String): List<Map<String, Any?>> =
    js.emitted.filter { it[0] == "emit" && it[1] == name }.map { (it[2] as WritableNativeMap?)?.toHashMap() ?: emptyMap() }

  @Before
  fun startApp() {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    val host = (app as MainApplication).reactHost
    engine = host.getNativeModule("SCDEngine") as SCDEngineReactModule
    js = host.currentReactContext
  }

  private fun init() = assertEquals(true, call { engine.init("debug", "development", "us", it) }.settled)

  private fun bodyIO(address: String = "C0:FF:EE:00:00:01") = FakeScdDevice(app, address, "NSBDiO $address").apply { advertise() }

  private fun scanAndConnect(device: FakeScdDevice): Outcome {
    call { engine.startScan(true, 5000.0, it) }
    call { engine.stopScan(it) }
    return call { engine.connect("${device.address}>bdio", 10000.0, it) }
  }

  @Test
  fun initVersionOptionsAndToken() {
    assertEquals("NOT_INITIALIZED", call { engine.setAuthToken("token", it) }.code)
    assertEquals("NOT_VALID_ENVIRONMENT", call { engine.init("debug", "mars", "us", it) }.code)
    init()
    assertEquals("4.0.0 DV", call { engine.version(it) }.value)
    assertEquals(true, call { engine.setOption("experimental", " YES ", it) }.value)
    assertEquals("RUNTIME_OPTION_INVALID_VALUE", call { engine.setOption("experimental", "maybe", it) }.code)
    val token = call { engine.setAuthToken("token", it) }
    assertTrue(token.settled && token.code == null)
  }

  @Test
  fun scanReportsDevicesAndDfuMode() {
    init()
    val device = bodyIO()
    FakeScdDevice(app, "C0:FF:EE:00:00:08", "LumiSpa", protocolVersion = 1, dfuMode = true).advertise()
    assertEquals(true, call { engine.isBluetoothEnabled(it) }.value)
    call { engine.startScan(true, 5000.0, it) }
    assertEquals(1, events("onScanStarted").size)
    val found = events("onDeviceDiscovered").associateBy { it["deviceId"] }
    assertEquals(mapOf("deviceName" to device.name, "deviceId" to "C0:FF:EE:00:00:01>bdio",
      "deviceAddress" to "C0:FF:EE:00:00:01>bdio", "isDFUMode" to false), found["C0:FF:EE:00:00:01>bdio"])
    // A device in DFU mode is shown under its address less one.
    assertEquals(true, found["C0:FF:EE:00:00:07>lmsp"]!!["isDFUMode"])
    call { engine.stopScan(it) }
    assertEquals(1, events("onScanStopped").size)
    assertTrue(call { engine.connect("C0:FF:EE:00:00:07>lmsp", 10000.0, it) }.code!!
      .contains("NORMAL_CONNECTION_TRY_TO_DFU_MODE_DEVICE"))
  }

  @Test
  fun connectInitialConnectAndDisconnect() {
    init()
    val device = bodyIO()
    assertEquals(true, scanAndConnect(device).value)
    val id = "C0:FF:EE:00:00:01>bdio"
    val link = mapOf("deviceName" to device.name, "deviceId" to id, "deviceAddress" to id)
    assertEquals(listOf(link), events("onConnectingBle"))
    assertEquals(listOf(link), events("onDidConnectBle"))
    assertEquals(listOf(link), events("onLssGattClientReady"))
    assertEquals(true, call { engine.initialConnect(id, 10000.0, it) }.value)
    assertEquals(true, call { engine.disconnect(id, it) }.value)
    assertEquals(listOf(link), events("onDidDisconnectBle"))
  }

  @Test
  fun connectSurvivesRefusedDeviceInfoAndRollsBackFailedSubscription() {
    init()
    val refusing = bodyIO().apply { refused.add(FakeScdDevice.GET_DEVICE_INFO) }
    assertEquals(true, scanAndConnect(refusing).value)
    val broken = bodyIO("C0:FF:EE:00:00:02").apply { logCharacteristicNotifies = false }
    // connect rejects with the whole error as its code.
    assertTrue(scanAndConnect(broken).code!!.contains("CHARACTERISTIC_SUBSCRIBE_FAILED"))
    assertEquals(mapOf("deviceName" to broken.name, "deviceId" to "C0:FF:EE:00:00:02>bdio",
      "deviceAddress" to "C0:FF:EE:00:00:02>bdio"), events("onDidDisconnectBle").last())
  }

  @Test
  fun sendCommandAnsweredByTheDeviceOrRefused() {
    init()
    val id = "C0:FF:EE:00:00:01>bdio"
    scanAndConnect(bodyIO())
    val battery = call { engine.sendCommand(id, map("packetTypeId" to 0, "packetNameId" to 0x83), it) }
    assertEquals(mapOf("commandType" to 128, "commandOperation" to 131, "acknowledgementStatus" to 0,
      "payload" to mapOf("batteryLevel" to 87)), (battery.value as WritableNativeMap).toHashMap())
    val stop = call { engine.sendCommand(id, map("packetTypeId" to 1, "packetNameId" to 3), it) }
    assertEquals(129, (stop.value as WritableNativeMap).toHashMap()["commandType"])
    // SET_CLOCK is not sent to the device, and still settles.
    assertTrue(call { engine.sendCommand(id, map("packetTypeId" to 0, "packetNameId" to 1), it) }.settled)
    fun setSlot(slot: Any) = call {
      engine.sendCommand(id, map("packetTypeId" to 0, "packetNameId" to 2, "payload" to map("treatmentSlot" to slot)), it)
    }
    val refused = setSlot("slot-1")
    assertEquals("COMMAND_PARSE_ERROR", refused.code)
    assertEquals("'treatmentSlot' field is not map value", refused.message!!.substringAfter("| "))
    val zones = WritableNativeArray().apply { pushString("zone-1") }
    val slot = map("slotNumber" to 1, "treatmentUuid" to "123e4567-e89b-12d3-a456-426614174000",
      "treatmentName" to "Glow", "red" to 1, "green" to 2, "blue" to 3, "zones" to zones)
    assertEquals("value at 0 is not map value", setSlot(slot).message!!.substringAfter("| "))
  }

  @Test
  fun deviceLogAndRealtimeEventsReachJs() {
    init()
    val device = bodyIO()
    // QUALITY_LOG_EVENT: six 16-bit counters.
    device.queueLogEvent(0x04, byteArrayOf(0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6))
    scanAndConnect(device)
    idle(1600) // the log flush the engine schedules after connecting
    assertEquals(listOf(0x8000 to 0), device.acknowledgements())
    val log = events("onAsynchronousLogEvent").single()
    assertEquals(2, log["eventType"])
    assertEquals(mapOf("dropAlerts" to 1, "motorAlerts" to 2, "batteryHealthAlerts" to 3,
      "electricalDamageAlerts" to 4, "temperatureWarnings" to 5, "waterIngressWarnings" to 6), log["payload"])
    device.pushRealtimeEvent(0x00, byteArrayOf(1)) // DEVICE_WAKE_STATUS: awake
    idle()
    val realtime = events("onRealtimeDeviceEvent").single()
    assertEquals("C0:FF:EE:00:00:01>bdio", realtime["deviceId"])
    assertEquals(mapOf("wakeStatus" to 1), realtime["payload"])
  }

  @Test
  fun pushRelatedDataIsStoredUnderItsTimestamp() {
    init()
    val data = map("relatedData" to map("skinType" to "dry", "zones" to 3))
    assertTrue(call { engine.pushRelatedData(1_700_000_000, data, it) }.let { it.settled && it.code == null })
    assertEquals("dry", Utils.loadRelatedData(1_700_000_000u).getString("skinType"))
    assertEquals("INVALID_TIMESTAMP", call { engine.pushRelatedData(0, map(), it) }.code)
  }
}
