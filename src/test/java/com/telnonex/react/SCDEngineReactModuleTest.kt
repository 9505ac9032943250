/*
 * Drives the SCDEngine native module through its promise-taking methods the way JS would, under
 * Robolectric. The module and its ReactApplicationContext come from MainApplication's reactHost,
 * devices are FakeScdDevice peripherals advertised to the shadow Bluetooth stack, and the cloud is
 * an ScdCloudStandIn whose base URL is published as a system property. Each call passes an Outcome
 * as the promise and then idles the main looper, so that work the module posted there has run
 * before the test inspects the outcome. Events sent to JS are read back from js.emitted by name,
 * and work on other threads is awaited with until, which keeps pumping the looper.
 */
package com.telnonex.react

import android.app.IntentService
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.bradetro.vera.MainApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.telnonex.RuntimeConfig
import com.telnonex.cloud.ScdCloudStandIn
import com.telnonex.device.FakeScdDevice
import com.telnonex.scd.HttpClient
import com.telnonex.scd.suota.rosti.RostiDfuService
import com.telnonex.utils.Utils
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Each job of the SCDEngine module as JS calls it: the module comes from the React Native host
 * over the app's PackageList, the device is the stand-in peripheral and the cloud the stand-in
 * server on this machine.
 */
@RunWith(RobolectricTestRunner::class)
class SCDEngineReactModuleTest {
  /**
   * Set afresh by startApp before every test, together with js.
   */
  private lateinit var engine: SCDEngineReactModule
  private lateinit var js: ReactApplicationContext
  /**
   * Closed by stopCloud after every test.
   */
  private lateinit var cloud: ScdCloudStandIn
  /**
   * A getter, so it reads the current application on each use rather than caching one from
   * construction.
   */
  private val app get() = RuntimeEnvironment.getApplication()

  /** What a promise was settled with: the resolved value, or the rejection code and message. */
  private class Outcome : Promise {
    // Volatile because a settlement may happen on another thread, such as the thread the DFU test
    // starts, while until polls this flag from the test thread.
    @Volatile var settled = false
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    override fun resolve(value: Any?) { settled = true; this.value = value }
    override fun reject(code: String?, message: String?) { settled = true; this.code = code; this.message = message }
    // Every other reject overload ends in the two-string form. A throwable is reduced to its
    // message, and userInfo is dropped.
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

  /**
   * Runs the job with a fresh Outcome, then idles once at the current time. A result produced on
   * another thread may still be pending when this returns.
   */
  private fun call(job: (Promise) -> Unit): Outcome = Outcome().also { job(it); idle() }

  /**
   * With zero, only tasks due now run. A larger value advances the paused looper's clock, which
   * fires delayed tasks such as the log flush that comes 1600 ms after a connect.
   */
  private fun idle(forMillis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(forMillis))

  /** Runs the main looper in step with real time, while other threads work, until the condition holds. */
  private fun until(condition: () -> Boolean) {
    // The limit is 30 seconds of wall-clock time, enforced by the assertion inside the loop. Each
    // round sleeps 10 ms so that other threads can progress, then advances the looper by the same
    // 10 ms so that its delayed tasks keep pace.
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
      assertTrue("timed out", System.currentTimeMillis() < end)
      Thread.sleep(10)
      idle(10)
    }
  }

  /**
   * Dispatches on the value's type. Only Int, Double, String, WritableNativeMap and
   * WritableNativeArray are put; any other value, a Boolean for instance, is silently left out.
   */
  private fun map(vararg entries: Pair<String, Any>) = WritableNativeMap().apply {
    entries.forEach { (key, value) ->
      when (value) {
        is Int -> putInt(key, value)
        is Double -> putDouble(key, value)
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
    // The cloud starts and its URL is published before the module is fetched, so anything that
    // reads RuntimeConfig.CLOUD_URL_PROPERTY afterwards points at the local server.
    cloud = ScdCloudStandIn.start()
    System.setProperty(RuntimeConfig.CLOUD_URL_PROPERTY, cloud.baseUrl())
    // Enabling the shadow adapter is what lets isBluetoothEnabled resolve true and lets scans find
    // advertised devices.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    val host = (app as MainApplication).reactHost
    // Fetched by the name "SCDEngine" through the host's registered packages, so a missing or
    // wrong registration fails right here.
    engine = host.getNativeModule("SCDEngine") as SCDEngineReactModule
    js = host.currentReactContext
  }

  @After
  fun stopCloud() = cloud.close()

  /**
   * Checks only that init settled; it does not check whether init resolved or rejected.
   */
  private fun init() = assertEquals(true, call { engine.init("debug", "development", "us", it) }.settled)

  /**
   * The engine reports this device as its address followed by >bdio, and advertise makes it
   * visible to scans.
   */
  private fun bodyIO(address: String = "C0:FF:EE:00:00:01") = FakeScdDevice(app, address, "NSBDiO $address").apply { advertise() }

  /**
   * Scans, stops the scan, then connects. The returned Outcome holds true on success, or a code on
   * failure.
   */
  private fun scanAndConnect(device: FakeScdDevice): Outcome {
    call { engine.startScan(true, 5000.0, it) }
    call { engine.stopScan(it) }
    return call { engine.connect("${device.address}>bdio", 10000.0, it) }
  }

  @Test
  fun initVersionOptionsAndToken() {
    // setAuthToken is refused until init has succeeded, and an unknown environment is refused by
    // init itself.
    assertEquals("NOT_INITIALIZED", call { engine.setAuthToken("token", it) }.code)
    assertEquals("NOT_VALID_ENVIRONMENT", call { engine.init("debug", "mars", "us", it) }.code)
    init()
    assertEquals("4.0.0 DV", call { engine.version(it) }.value)
    // The value is trimmed and read case-insensitively, so " YES " counts as true, while "maybe"
    // is refused.
    assertEquals(true, call { engine.setOption("experimental", " YES ", it) }.value)
    assertEquals("RUNTIME_OPTION_INVALID_VALUE", call { engine.setOption("experimental", "maybe", it) }.code)
    val token = call { engine.setAuthToken("token", it) }
    // A settled Outcome with no code means resolve was called.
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
    // Keyed by deviceId, so the order of discovery doesn't matter.
    val found = events("onDeviceDiscovered").associateBy { it["deviceId"] }
    assertEquals(mapOf("deviceName" to device.name, "deviceId" to "C0:FF:EE:00:00:01>bdio",
      "deviceAddress" to "C0:FF:EE:00:00:01>bdio", "isDFUMode" to false), found["C0:FF:EE:00:00:01>bdio"])
    // A device in DFU mode is shown under its address less one.
    assertEquals(true, found["C0:FF:EE:00:00:07>lmsp"]!!["isDFUMode"])
    call { engine.stopScan(it) }
    assertEquals(1, events("onScanStopped").size)
    // A normal connect to a device in DFU mode is refused, and the error name is carried inside
    // the code.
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
    // Each connection event fires exactly once, with the same name, id and address.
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
    // The reply's commandOperation, 131, equals the 0x83 that was sent, and its payload is parsed
    // into named fields.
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
    // A string where a map is expected is refused with COMMAND_PARSE_ERROR. The text after "| " in
    // the message is the parse detail.
    val refused = setSlot("slot-1")
    assertEquals("COMMAND_PARSE_ERROR", refused.code)
    assertEquals("'treatmentSlot' field is not map value", refused.message!!.substringAfter("| "))
    val zones = WritableNativeArray().apply { pushString("zone-1") }
    val slot = map("slotNumber" to 1, "treatmentUuid" to "123e4567-e89b-12d3-a456-426614174000",
      "treatmentName" to "Glow", "red" to 1, "green" to 2, "blue" to 3, "zones" to zones)
    // A zones array that holds a string instead of a map fails at its first element.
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
    // The fake records each acknowledgement as a pair, and the single queued log produces exactly
    // one.
    assertEquals(listOf(0x8000 to 0), device.acknowledgements())
    val log = events("onAsynchronousLogEvent").single()
    // The log queued as 0x04 reaches JS as eventType 2, with its six big-endian counters named in
    // order: bytes 0,1 give 1, and so on up to 6.
    assertEquals(2, log["eventType"])
    assertEquals(mapOf("dropAlerts" to 1, "motorAlerts" to 2, "batteryHealthAlerts" to 3,
      "electricalDamageAlerts" to 4, "temperatureWarnings" to 5, "waterIngressWarnings" to 6), log["payload"])
    device.pushRealtimeEvent(0x00, byteArrayOf(1)) // DEVICE_WAKE_STATUS: awake
    idle()
    val realtime = events("onRealtimeDeviceEvent").single()
    // Realtime events carry the id of the device that sent them.
    assertEquals("C0:FF:EE:00:00:01>bdio", realtime["deviceId"])
    assertEquals(mapOf("wakeStatus" to 1), realtime["payload"])
  }

  @Test
  fun pushRelatedDataIsStoredUnderItsTimestamp() {
    init()
    val data = map("relatedData" to map("skinType" to "dry", "zones" to 3, "oiliness" to 0.25,
      "scores" to WritableNativeArray().apply { pushDouble(1.5) }))
    // Nested maps, ints, doubles and arrays all survive the trip to what Utils.loadRelatedData
    // returns for the same timestamp.
    assertTrue(call { engine.pushRelatedData(1_700_000_000, data, it) }.let { it.settled && it.code == null })
    val saved = Utils.loadRelatedData(1_700_000_000u)
    assertEquals("dry", saved.getString("skinType"))
    assertEquals(3, saved.getInt("zones"))
    assertEquals(0.25, saved.getDouble("oiliness"), 0.0)
    assertEquals(1.5, saved.getJSONArray("scores").getDouble(0), 0.0)
    // A zero timestamp is refused before anything is stored.
    assertEquals("INVALID_TIMESTAMP", call { engine.pushRelatedData(0, map(), it) }.code)
  }

  @Test
  fun writesTheStackRefusesOrFailsGiveBackTheirLaneAndWindow() {
    init()
    val device = bodyIO()
    // Eleven logs, one more than the ten-write window described below, so that the last one can
    // only go out if earlier slots were given back.
    repeat(11) { device.queueLogEvent(0x04, byteArrayOf(0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6)) }
    scanAndConnect(device)
    device.refuseWrites(true)
    // While writes are refused, the command rejects with the write-start failure as its message.
    val refused = call { engine.sendCommand("C0:FF:EE:00:00:01>bdio", map("packetTypeId" to 0, "packetNameId" to 0x83), it) }
    assertEquals("Starting the characteristic write failed", refused.message)
    device.refuseWrites(false)
    // The refused command gave the lane back: the next one goes out and is answered.
    assertEquals(mapOf("batteryLevel" to 87), send(0, 0x83))
    // Log acknowledgements reported failed still give back their slots of the no-response window
    // (10 writes for a Body iO), so all 11 go out.
    device.writeStatus = BluetoothGatt.GATT_FAILURE
    // Advances past the 1600 ms flush delay, so the queued logs are flushed.
    idle(1600)
    assertEquals(11, device.acknowledgements().size)
  }

  @Test
  fun connectRejectsAFailedAttemptAndConnectsOnTheNext() {
    init()
    val device = bodyIO().apply { failConnections = true }
    // The first attempt fails, and a second connect to the same device resolves true, so the
    // failure left no stale connection state behind.
    assertEquals(true, scanAndConnect(device).code?.contains("CONNECTION_ESTABLISHING_ERROR"))
    device.failConnections = false
    assertEquals(true, scanAndConnect(device).value)
  }

  /** Flushes two logs, then a third that a later log flush brings: each is acknowledged. */
  private fun flushLogsTwice(device: FakeScdDevice) {
    val quality = byteArrayOf(0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6)
    // Two logs are queued before connecting, and the post-connect flush picks them up.
    repeat(2) { device.queueLogEvent(0x04, quality) }
    scanAndConnect(device)
    idle(1600)
    device.queueLogEvent(0x04, quality)
    // A file transfer that fails still asks for a log flush, but none goes out while the last
    // flush waits for an acknowledgement to complete.
    call { engine.transferFile("${device.address}>bdio", "file:///missing.pcm", 1, it) }
    // Three acknowledgements means the third log went out once the earlier flush had completed.
    assertEquals(3, device.acknowledgements().size)
  }

  @Test
  fun logAcknowledgementsCompleteWhenTheirWritesAreReportedLate() {
    init()
    flushLogsTwice(bodyIO().apply { writesReportedLate = true })
  }

  @Test
  fun logAcknowledgementsCompleteWhenWrittenWithResponse() {
    init()
    // The command characteristic takes writes with response only, and no reply comes to these.
    flushLogsTwice(FakeScdDevice(app, "C0:FF:EE:00:00:01", "NSBDiO", commandsWithoutResponse = false).apply { advertise() })
  }

  @Test
  fun transferFileSendsStartAndPartsWithProgress() {
    init()
    val device = bodyIO()
    scanAndConnect(device)
    // A 500-byte pattern, so that lost or reordered bytes show up in the comparison.
    val bytes = ByteArray(500) { (it * 7).toByte() }
    val file = File(app.filesDir, "chime.pcm").apply { writeBytes(bytes) }
    // The device's token (0x9A) is above 0x7F: the parts still carry it.
    val done = call { engine.transferFile("C0:FF:EE:00:00:01>bdio", Uri.fromFile(file).toString(), 3, it) }
    assertTrue(done.settled && done.code == null)
    // The device received both the file's name from the URI and every byte in order.
    assertEquals("chime.pcm", device.fileName)
    assertArrayEquals(bytes, device.file.toByteArray())
    // Parts of 229 bytes: 45.8, 91.6 and 100 percent, each reported once as it grows.
    assertEquals(listOf(0.0, 0.45, 0.91, 1.0), events("onFileTransferProgress").map { it["percentComplete"] })
    // Automatic TLF is switched on while the transfer runs and off again afterwards, and the
    // runtime option is not left set.
    assertEquals(listOf(true, false), events("onAutoTLFStatusChanged").map { it["autoTLFState"] })
    assertEquals(false, RuntimeConfig.getOption(RuntimeConfig.OPTION_NO_AUTO_TLF))
  }

  @Test
  fun checkAvailableFirmwareUpdateLooksUpDownloadsAndChecksMd5() {
    init()
    call { engine.setAuthToken("token", it) }
    val id = "C0:FF:EE:00:00:01>bdio"
    scanAndConnect(bodyIO())
    // Before any firmware is offered, the check resolves false.
    assertEquals(false, call { engine.checkAvailableFirmwareUpdate(id, it) }.value)
    val image = ByteArray(300) { (it * 3).toByte() }
    // The three numbers become the version string "1.5.0" reported below.
    cloud.offerFirmware(image, 1, 5, 0)
    assertEquals(true, call { engine.checkAvailableFirmwareUpdate(id, it) }.value)
    assertEquals(mapOf("deviceId" to id, "newFirmwareVersion" to "1.5.0"), events("onFirmwareUpdateAvailable").single())
    // The product lookup sends the device's serial number, its current firmware 1.4.2, and the
    // Android system version.
    val lookup = cloud.requests("/productDevice").last().body
    assertEquals("SN-C0:FF:EE:00:00:01", lookup.getString("serial_number"))
    assertEquals(listOf(1, 4, 2), listOf("major", "minor", "revision").map { lookup.getInt("firmware_version_$it") })
    assertEquals("Android 15 SDK 35", lookup.getString("system_version"))
    // The test derives the product id from the serial number's hashCode, mod 9000 plus 1000, which
    // places it in 1000..9999; the paths below match only if ScdCloudStandIn uses the same rule.
    val productId = Math.floorMod("SN-C0:FF:EE:00:00:01".hashCode(), 9000) + 1000
    // By this point there has been exactly one firmware query and one download.
    assertEquals(1, cloud.requests("/zinc/v1/firmwareUpdate/$productId").size)
    assertEquals(1, cloud.requests("/files/firmware-$productId.bin").size)
    cloud.damagedDownload = true
    val damaged = call { engine.checkAvailableFirmwareUpdate(id, it) }
    // A download whose bytes don't match the offered MD5 is rejected.
    assertEquals("FIRMWARE_MD5_DOESNT_MATCH", damaged.code)
  }

  @Test
  fun telemetryIsPersistedAndUploadedInBatchesWithBackOff() {
    init()
    call { engine.setAuthToken("token", it) }
    val device = bodyIO()
    repeat(3) { device.queueLogEvent(0x04, byteArrayOf(0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6)) }
    // The first upload is refused with 401; the next, with a new token, gets 207.
    cloud.mixedDataAnswers.addAll(listOf(401, 207))
    scanAndConnect(device)
    // The log flush after connecting brings the records, stored in the telemetry file.
    val stored = File(app.filesDir, "TELEMETRY_DATA")
    // Counts stored records by how many times the quality_log_event name appears in the file text.
    fun storedCount() = Regex("quality_log_event").findAll(stored.readText()).count()
    // The 401 answer makes the engine clear its JWT and tell JS through onJWTInvalidated, while
    // all three records stay stored.
    until { events("onJWTInvalidated").isNotEmpty() }
    assertEquals(null, HttpClient.getJWTToken())
    assertEquals(3, storedCount())
    // 207 takes the first record and hands two back, sent again after the back-off (doubled to
    // 5 s), then accepted.
    cloud.acceptedToken = "token-2"
    call { engine.setAuthToken("token-2", it) }
    // Waits until three uploads have happened and the telemetry file has been emptied.
    until { cloud.requests("/mixedData").size == 3 && stored.readText().isEmpty() }
    val (refused, partial, rest) = cloud.requests("/mixedData")
    // The refused upload used the first token and the partial one used the new token, each sent as
    // a Bearer authorization header.
    assertEquals(listOf("Bearer token", "Bearer token-2"), listOf(refused, partial).map { it.authorization })
    // All three records go in the first two bodies, and two are sent again in the last.
    assertEquals(listOf(3, 3, 2), listOf(refused, partial, rest).map { it.body.getJSONArray("mixed_data").length() })
    val record = partial.body.getJSONArray("mixed_data").getJSONObject(0)
    assertEquals(Math.floorMod("SN-C0:FF:EE:00:00:01".hashCode(), 9000) + 1000, record.getInt("product_device_id"))
    // The at timestamps of the last two requests are at least 5000 ms apart.
    assertTrue(rest.at - partial.at >= 5000)
  }

  @Test
  fun telemetryOfABodyIOChargeEventCarriesItsTimesAsNumbers() {
    init()
    call { engine.setAuthToken("token", it) }
    val device = bodyIO()
    // HISTORICAL_CHARGE_EVENT in the Body iO layout: start and end as 32-bit seconds, 20 and 95
    // percent, 3600 s.
    device.queueLogEvent(0x03, ByteBuffer.allocate(12).putInt(1_700_000_000).putInt(1_700_003_600)
      .put(20).put(95).putShort(3600).array())
    scanAndConnect(device)
    until { cloud.requests("/mixedData").isNotEmpty() }
    val data = cloud.requests("/mixedData").first().body.getJSONArray("mixed_data").getJSONObject(0).getJSONObject("data")
    // Both times arrive as JSON numbers rather than strings, and they are 3600 seconds apart.
    assertEquals(listOf(true, true), listOf("charge_start_timestamp", "charge_end_timestamp").map { data.get(it) is Number })
    assertEquals(3600L, (data.get("charge_end_timestamp") as Number).toLong() - (data.get("charge_start_timestamp") as Number).toLong())
  }

  @Test
  fun updateFirmwareOfAFlexRunsAsWorkThenReconnects() {
    // Android creates the manifest's providers as the process starts; Robolectric does not, so the
    // test creates androidx.startup's, which starts WorkManager (its own configuration) as on a device.
    val startup = app.packageManager.getProviderInfo(ComponentName(app, InitializationProvider::class.java), PackageManager.GET_META_DATA)
    Robolectric.buildContentProvider(InitializationProvider::class.java).create(startup)
    init()
    call { engine.setAuthToken("token", it) }
    // A seeded Random, so the same image is used on every run.
    val image = Random(5).nextBytes(1000)
    cloud.offerFirmware(image, 1, 5, 0)
    val id = "C0:FF:EE:00:00:01>bdio"
    // Connecting checks for firmware: it is downloaded then.
    val device = FakeScdDevice(app, "C0:FF:EE:00:00:01", "NSBDiO C0:FF:EE:00:00:01", odm = 1).apply { advertise() }
    scanAndConnect(device)
    assertEquals(1, events("onFirmwareUpdateAvailable").size)
    // Built directly rather than through call, because the update settles later on other threads,
    // and until waits for it.
    val done = Outcome().also { engine.updateFirmware(id, it) }
    until { done.settled }
    assertEquals(null, done.code)
    // Rebooted into OTA mode at the next address, the device took the whole image.
    assertArrayEquals(image, device.otaTwin!!.image.toByteArray())
    assertEquals(1.0, events("onFirmwareUpdateProgress").last()["percentComplete"])
    // The second onDidConnectBle is the reconnect that follows the update.
    until { events("onDidConnectBle").size == 2 }
    assertEquals(2, cloud.requests("/systemEvents").size)
    // The update ran as work of the WorkManager that the provider started.
    val work = WorkManager.getInstance(app).getWorkInfosByTag("com.telnonex.scd.suota.flex.FlexFirmwareWorker")
    until { work.isDone }
    assertEquals(listOf(WorkInfo.State.SUCCEEDED), work.get().map { it.state })
  }

  @Test
  fun updateFirmwareOfARostiRunsNordicDfuThenReconnects() {
    init()
    call { engine.setAuthToken("token", it) }
    val image = Random(7).nextBytes(5000)
    // A DFU package: the manifest, the init packet (for the stand-in, the image size) and the image.
    val zip = ByteArrayOutputStream().also { bytes ->
      ZipOutputStream(bytes).use { out ->
        val init = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(image.size).array()
        // The manifest names the image and init-packet entries that are added to the zip alongside
        // it.
        val manifest = """{"manifest":{"application":{"bin_file":"app.bin","dat_file":"app.dat"}}}""".toByteArray()
        listOf("manifest.json" to manifest, "app.dat" to init, "app.bin" to image).forEach { (name, data) ->
          out.putNextEntry(ZipEntry(name)); out.write(data); out.closeEntry()
        }
      }
    }.toByteArray()
    cloud.offerFirmware(zip, 1, 5, 0)
    val id = "C0:FF:EE:00:00:01>bdio"
    val device = bodyIO()
    scanAndConnect(device)
    // As in the test above, settled later and awaited with until.
    val done = Outcome().also { engine.updateFirmware(id, it) }
    // Android starts the DFU service that the updater asks for; it works on a thread of its own.
    until { shadowOf(app).peekNextStartedService() != null }
    val intent = shadowOf(app).nextStartedService
    val service = Robolectric.buildService(RostiDfuService::class.java, intent).create().get()
    // create() alone does not deliver the intent, so the protected onHandleIntent is invoked by
    // reflection on a new thread, which leaves the test thread free to pump the looper in until.
    val handle = IntentService::class.java.getDeclaredMethod("onHandleIntent", Intent::class.java).apply { isAccessible = true }
    thread { handle.invoke(service, intent) }
    until { done.settled }
    assertEquals(null, done.code)
    // The device holds the bare image, not the zip it came in.
    assertArrayEquals(image, device.image.toByteArray())
    until { events("onDidConnectBle").size == 2 }
    assertEquals(1.0, events("onFirmwareUpdateProgress").last()["percentComplete"])
  }

  @Test
  fun updateFirmwareOfADeviceInDfuModeRejectsWhenTheRecoveryFirmwareIsMissing() {
    init()
    call { engine.setAuthToken("token", it) }
    // The cloud offers no firmware, so the recovery update cannot start.
    FakeScdDevice(app, "C0:FF:EE:00:00:08", "LumiSpa", protocolVersion = 1, dfuMode = true).advertise()
    call { engine.startScan(true, 5000.0, it) }
    call { engine.stopScan(it) }
    // The device in DFU mode is addressed as its advertised address less one.
    val done = Outcome().also { engine.updateFirmware("C0:FF:EE:00:00:07>lmsp", it) }
    until { done.settled }
    // The failed firmware request surfaces as HTTP_REQUEST_ERROR.
    assertEquals("HTTP_REQUEST_ERROR", done.code)
  }

  @Test
  fun aDeviceInDfuModeThatNeverAnswersTimesOutWhileAnotherDeviceConnects() {
    init()
    val dfu = FakeScdDevice(app, "C0:FF:EE:00:00:08", "LumiSpa", protocolVersion = 1, dfuMode = true).apply { advertise() }
    // The device advertises but never answers the connection.
    shadowOf(dfu.device).setGattConnectionInterceptor { }
    val other = bodyIO()
    call { engine.startScan(true, 5000.0, it) }
    call { engine.stopScan(it) }
    val recovery = Outcome().also { engine.updateFirmware("C0:FF:EE:00:00:07>lmsp", it) }
    // While the recovery connection hangs, a normal connect to another device still resolves true.
    assertEquals(true, call { engine.connect("${other.address}>bdio", 10000.0, it) }.value)
    // Advancing the looper 10 seconds lets the recovery's connection attempt time out.
    idle(10_000)
    assertEquals("CONNECTION_ESTABLISHING_TIMEOUT", recovery.code)
  }

  /** Sends a command to the device at C0:FF:EE:00:00:01 and gives the parsed reply's payload. */
  private fun send(type: Int, name: Int, payload: WritableNativeMap? = null): Map<String, Any?>? {
    // The payload is added only when one is given. The helper fails on any rejection message and
    // returns the reply's payload map, which is null if the reply has none.
    val command = map("packetTypeId" to type, "packetNameId" to name).apply { payload?.let { putMap("payload", it) } }
    val outcome = call { engine.sendCommand("C0:FF:EE:00:00:01>bdio", command, it) }
    assertEquals(null, outcome.message)
    @Suppress("UNCHECKED_CAST")
    return (outcome.value as WritableNativeMap).toHashMap()["payload"] as Map<String, Any?>?
  }

  @Test
  fun sendCommandGetDeviceInfoResolvesTheParsedInfo() {
    init()
    scanAndConnect(bodyIO())
    // The device's name holds a space and colons.
    assertEquals(mapOf("deviceClass" to 2, "odmCode" to 2, "bradetroDeviceFirmwareVersion" to "1.4.2",
      "bradetroDeviceBootloaderVersion" to "0.9.1", "bradetroDeviceModelNumber" to "BIO-100",
      "bradetroDeviceSerialNumber" to "SN-C0:FF:EE:00:00:01", "bradetroDeviceBatchNumber" to "B-17",
      "bradetroDeviceName" to "NSBDiO C0:FF:EE:00:00:01", "bluetoothChipManufacturerId" to "NORDIC",
      "bluetoothChipModelNumber" to "NRF52832"), send(0, 0x80))
  }

  @Test
  fun sendCommandConfigRepliesReadBackWhatWasSet() {
    init()
    // Preset here so that the 0x87 read below has a known value to return.
    val device = bodyIO().apply { wakeStatus = 2 }
    scanAndConnect(device)
    val zone = map("duration" to 30, "facialAreaBitMask" to 5)
    val slot = map("slotNumber" to 1, "treatmentUuid" to "123e4567-e89b-12d3-a456-426614174000", "treatmentName" to "Glow",
      "red" to 1, "green" to 2, "blue" to 3, "zones" to WritableNativeArray().apply { pushMap(zone) })
    assertEquals(emptyMap<String, Any?>(), send(0, 0x02, map("treatmentSlot" to slot)))
    // Reading slot 1 gives back the slot that was set, plus totalTreatmentTime 30, equal to the
    // duration of its single zone.
    assertEquals(mapOf("treatmentSlot" to slot.toHashMap() + ("totalTreatmentTime" to 30)), send(0, 0x82, map("slotNumber" to 1)))
    // Written with 0x06 and read back unchanged with 0x86.
    val hash = "9F86D081884C7D659A2FEAA0C55AD015A3BF4F1B2B0B822CD15D6C15B0F00A08"
    send(0, 0x06, map("userIdShaHash" to hash))
    assertEquals(mapOf("userIdShaHash" to hash), send(0, 0x86))
    assertEquals(mapOf("volumeActionResult" to 0), send(0, 0x26, map("playbackVolume" to 70)))
    // The volume set with 0x26 is read back by 0x27.
    assertEquals(mapOf("playbackVolume" to 70), send(0, 0x27))
    assertEquals(mapOf("wakeStatus" to 2), send(0, 0x87))
    assertEquals(mapOf("tcsHeadId" to "TCS-4F2A"), send(0, 0x85))
    send(0, 0x04, map("tcsHeadExpirationOn" to 1))
    // Sending 1 turns on the device's head-expiration events.
    assertTrue(device.tcsHeadExpirationEvents)
    // Files: a text file started, then a sound sent in one part.
    fun start(name: String, type: Int) = send(0, 0x20, map("fileType" to type, "fileLength" to 4, "fileName" to name, "fileVersion" to 3))!!
    start("notes.txt", 0)
    val started = start("chime.pcm", 1)
    // The token comes back as a signed byte, -102; masking it with 0xFF below gives 154 for the
    // part command.
    assertEquals(mapOf("fileActionResult" to 0, "fileHandleToken" to -102), started)
    val part = map("fileToken" to (started["fileHandleToken"] as Int and 0xFF), "offset" to 0, "length" to 4,
      "fileData" to WritableNativeArray().apply { (1..4).forEach { pushInt(it) } })
    assertEquals(mapOf("fileActionResult" to 0), send(0, 0x21, part))
    // Listing by the .pcm extension returns only chime.pcm, rendered as a string.
    assertEquals(mapOf("fileActionResult" to 0, "fileInfos" to "[{fileName=chime.pcm, fileSize=4, fileType=1, fileVersion=3}]"),
      send(0, 0x25, map("fileExtension" to ".pcm")))
    val info = mapOf("fileActionResult" to 0, "fileSize" to 4, "fileType" to 1, "fileVersion" to 3)
    assertEquals(info, send(0, 0x24, map("fileName" to "chime.pcm")))
    assertEquals(mapOf("soundActionResult" to 0), send(1, 0x14, map("fileName" to "chime.pcm", "playCount" to 1, "playMode" to 0)))
    assertEquals(mapOf("fileActionResult" to 0), send(0, 0x22, map("fileName" to "notes.txt")))
    // A second delete of the same file answers 2, because the file is already gone.
    assertEquals(mapOf("fileActionResult" to 2), send(0, 0x22, map("fileName" to "notes.txt")))
    assertEquals(mapOf("fileActionResult" to 0), send(0, 0x23, map()))
    // After 0x23 with an empty payload, chime.pcm is no longer found either, and the lookup
    // answers 2.
    assertEquals(mapOf("fileActionResult" to 2), send(0, 0x24, map("fileName" to "chime.pcm")))
  }
}
