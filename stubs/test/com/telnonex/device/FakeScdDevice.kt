/* Stand-in for the SCD device (a LumiSpa / Body iO peripheral), on Robolectric's Bluetooth shadows: see README. */
package com.telnonex.device

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.CRC32
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner
import org.robolectric.shadows.ShadowBluetoothManager

/**
 * A peripheral that advertises, accepts a GATT connection and speaks the SCD packet protocol on
 * service 50003301: the app writes requests to 3302, the device notifies command responses and
 * realtime events on 3303 and log events on 3304. Each reply is computed from the request and
 * sent from the main looper, as a radio would deliver it.
 *
 * Packet: 0xFF, protocol version, payload length (2 bytes), type, name, sequence (2 bytes),
 * payload; all big-endian. A response has the type's high bit set and a status byte first in its
 * payload.
 *
 * Files come by a start command (0x20, answered with a file token) and parts (0x21); the device
 * lists, describes, plays and deletes the files it has received. Treatment slots, the user id, the
 * audio volume and the TCS head expiration events are kept as requests set them. Firmware: a
 * Flex (ODM 1) reboots on a write to its reboot characteristic into an OTA-mode twin at address + 1
 * that takes the image over ST OTA and confirms it; a Rosti (ODM 2) takes it by Nordic Secure DFU
 * (service FE59; its init packet here is the image size, 4 bytes little-endian) and then resets,
 * dropping the link. Each GATT client (the app, the DFU service) gets its own relay.
 */
class FakeScdDevice(
    private val context: Context,
    val address: String,
    val name: String,
    /** 2 for a Body iO, 1 for a LumiSpa. */
    private val protocolVersion: Int = 2,
    /** In DFU mode the device advertises its own address in manufacturer data and no service. */
    private val dfuMode: Boolean = false,
    /** The ODM in its device info: 1 Flex, 2 Rosti. */
    private val odm: Int = 2,
    /** When false, 3302 takes writes with response only. */
    private val commandsWithoutResponse: Boolean = true,
) {
    /** Every packet the app wrote to 3302: commands and log event acknowledgements. */
    val written: MutableList<ByteArray> = CopyOnWriteArrayList()
    /** Names (command codes) of requests the device refuses with status INVALID_STATE. */
    val refused: MutableSet<Int> = mutableSetOf()
    /** When false, 3304 cannot be subscribed to. */
    var logCharacteristicNotifies = true
    var batteryLevel = 87
    /** 0 not awake, 1 awake, 2 charger connected. */
    var wakeStatus = 1
    var tcsHeadId = "TCS-4F2A"
    var tcsHeadExpirationEvents = false
    /** The files received, by name. */
    val files = linkedMapOf<String, StoredFile>()
    /** The last file transferred to the device: its name and the bytes received so far. */
    var fileName: String? = null
    val file get() = files.getValue(fileName!!).data
    /** The firmware image received (Rosti by Secure DFU; a Flex's OTA twin by ST OTA). */
    val image = ByteArrayOutputStream()
    /** The OTA-mode device a Flex reboot brings up. */
    var otaTwin: FakeScdDevice? = null
    /** When set, each connect attempt fails: the stack reports the link down with GATT_ERROR (133). */
    var failConnections = false
    /** The status the stack reports the app's writes with: at once, or when late 10 ms later. */
    var writeStatus = BluetoothGatt.GATT_SUCCESS
    var writesReportedLate = false

    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    private val handler = Handler(Looper.getMainLooper())
    private val logs = ArrayDeque<Pair<Int, ByteArray>>()
    private var nextEventSequence = 0x8000
    private val relays = CopyOnWriteArrayList<Relay>()
    private val scanner = Shadow.extract<ShadowBluetoothLeScanner>(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
    private var advert: ScanResult? = null
    @Volatile private var connected = false
    private val services = mutableListOf<BluetoothGattService>()
    private val responses = notifying(RESPONSES)
    private val logEvents = notifying(LOG_EVENTS)
    private val otaConfirmation = notifying(OTA_CONFIRMATION)
    private val dfuControlPoint = notifying(DFU_CONTROL_POINT, BluetoothGattCharacteristic.PROPERTY_WRITE)
    private var dfuType = 1
    private val initPacket = ByteArrayOutputStream()
    /** Treatment slots by number, each as SET_TREATMENT_SLOT wrote it: the layout GET_TREATMENT_SLOT reads. */
    private val slots = mutableMapOf<Int, ByteArray>()
    /** The user id's SHA-256 hash. */
    private var userId = ByteArray(32)
    private var volume = 50

    class StoredFile(val type: Int, val version: Int) {
        val data = ByteArrayOutputStream()
    }

    init {
        Shadow.extract<ShadowBluetoothDevice>(device).setName(name)
        when {
            dfuMode -> service(OTA_SERVICE, writable(OTA_BASE_ADDRESS), otaConfirmation, writable(OTA_RAW_DATA))
            else -> service(SERVICE, writable(COMMANDS, BluetoothGattCharacteristic.PROPERTY_WRITE, commandsWithoutResponse), responses, logEvents)
        }
        if (!dfuMode && odm == 1) service(REBOOT_SERVICE, writable(REBOOT))
        if (!dfuMode && odm == 2) service(DFU_SERVICE, dfuControlPoint, writable(DFU_PACKET))
        Shadow.extract<ShadowBluetoothDevice>(device).setGattConnectionInterceptor { accept(it) }
    }

    private fun service(uuid: UUID, vararg characteristics: BluetoothGattCharacteristic) {
        services.add(BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            characteristics.forEach { addCharacteristic(it) }
        })
    }

    private fun writable(uuid: UUID, more: Int = 0, noResponse: Boolean = true) = BluetoothGattCharacteristic(uuid,
        (if (noResponse) BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE else 0) or more, BluetoothGattCharacteristic.PERMISSION_WRITE)

    private fun notifying(uuid: UUID, more: Int = 0) = BluetoothGattCharacteristic(uuid,
        BluetoothGattCharacteristic.PROPERTY_NOTIFY or more, BluetoothGattCharacteristic.PERMISSION_READ).apply {
        addDescriptor(BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE))
    }

    /** Starts advertising: the next scan reports this device. */
    fun advertise() {
        val ad = ByteArrayOutputStream()
        ad.write(byteArrayOf(2, 0x01, 0x06))
        val nameBytes = name.toByteArray()
        ad.write(nameBytes.size + 1); ad.write(0x09); ad.write(nameBytes)
        if (dfuMode) {
            // Manufacturer 34305 (little-endian id), 4 bytes then the device's own address.
            ad.write(13); ad.write(0xFF); ad.write(byteArrayOf(0x01, 0x86.toByte(), 0, 0, 0, 0)); ad.write(macBytes())
        } else {
            val uuid = ByteBuffer.allocate(16).putLong(SERVICE.mostSignificantBits).putLong(SERVICE.leastSignificantBits).array()
            ad.write(17); ad.write(0x07); ad.write(uuid.reversedArray())
        }
        val result = ScanResult(device, ScanRecord.parseFromBytes(ad.toByteArray()), -50, 0)
        scanner.addScanResult(result)
        if (advert == null) handler.post(::repeatAdvert)
        advert = result
    }

    /**
     * Robolectric hands the added results to each scan as it starts, but none to a scan with an
     * empty filter list (which hears every advertiser on a device): while not connected, the
     * device repeats its advert to such scans.
     */
    private fun repeatAdvert() {
        if (!connected) scanner.activeScans.filter { it.scanFilters()?.isEmpty() == true }
            .forEach { it.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert) }
        handler.postDelayed(::repeatAdvert, 100)
    }

    /** Queues a log event, sent when the app asks for a log flush. */
    fun queueLogEvent(nameId: Int, payload: ByteArray) {
        logs.addLast(nameId to payload)
    }

    fun pushRealtimeEvent(nameId: Int, payload: ByteArray) {
        relays.last().notify(responses, packet(REALTIME_EVENT, nameId, nextEventSequence++, payload))
    }

    /** The app's log event acknowledgements, as (sequence, status). */
    fun acknowledgements(): List<Pair<Int, Int>> = written.filter { it[4] == (LOG_EVENT or 0x80).toByte() }
        .map { u16(it, 6) to it[8].toInt() }

    /** While set, the stack refuses the app's writes, as it does while busy. */
    fun refuseWrites(refuse: Boolean) = Shadow.extract<ShadowBluetoothGatt>(relays.last().gatt)
        .setWriteCharacteristicResult(if (refuse) BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY else 0)

    private fun macBytes() = address.split(":").map { it.toInt(16).toByte() }.toByteArray()

    /** A connectGatt to this device: serve its GATT table and come up connected. */
    private fun accept(newGatt: BluetoothGatt) {
        val shadowGatt = Shadow.extract<ShadowBluetoothGatt>(newGatt)
        if (failConnections) {
            handler.post { shadowGatt.gattCallback.onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED) }
            return
        }
        relays.add(Relay(newGatt, shadowGatt.gattCallback).also { shadowGatt.setGattCallback(it) })
        services.forEach { shadowGatt.addDiscoverableService(it) }
        listOf(responses, otaConfirmation, dfuControlPoint).forEach { shadowGatt.allowCharacteristicNotification(it) }
        if (logCharacteristicNotifies) shadowGatt.allowCharacteristicNotification(logEvents)
        linked(true)
        handler.post { shadowGatt.notifyConnection(address) }
    }

    /** Keeps the Bluetooth manager's connection state (a list that only grows) in step with the link. */
    private fun linked(connected: Boolean) {
        @Suppress("UNCHECKED_CAST")
        val known = ShadowBluetoothManager::class.java.getDeclaredField("bleDevices").apply { isAccessible = true }.get(null) as MutableList<Any>
        val deviceOf = Class.forName(ShadowBluetoothManager::class.java.name + "\$BleDevice").getDeclaredMethod("device").apply { isAccessible = true }
        known.removeIf { deviceOf.invoke(it) == device }
        this.connected = connected
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        if (connected) Shadow.extract<ShadowBluetoothManager>(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device)
    }

    /** Passes one client's link callbacks on to it, reading what it writes on the way. */
    private inner class Relay(val gatt: BluetoothGatt, private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) linked(false)
            app.onConnectionStateChange(g, status, newState)
        }
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(g, d, status)
        override fun onPhyUpdate(g: BluetoothGatt, tx: Int, rx: Int, status: Int) = app.onPhyUpdate(g, tx, rx, status)
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)
        @Deprecated("") override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) = app.onCharacteristicChanged(g, c)
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            // The device takes the bytes before the client hears that the write went out.
            received(this, c.uuid, c.value.copyOf())
            val report = { app.onCharacteristicWrite(g, c, writeStatus) }
            if (writesReportedLate) handler.postDelayed(report, 10) else report()
        }

        fun notify(characteristic: BluetoothGattCharacteristic, bytes: ByteArray) {
            handler.post {
                characteristic.value = bytes
                @Suppress("DEPRECATION")
                app.onCharacteristicChanged(gatt, characteristic)
            }
        }
    }

    private fun received(relay: Relay, uuid: UUID, request: ByteArray) {
        when (uuid) {
            COMMANDS -> command(relay, request)
            REBOOT -> otaTwin = FakeScdDevice(context, nextAddress(), if (protocolVersion == 2) "Body iO" else "LumiSpa",
                protocolVersion, dfuMode = true, odm = 1).apply { advertise() }
            OTA_BASE_ADDRESS -> if (request[0].toInt() == OTA_FINISHED) relay.notify(otaConfirmation, byteArrayOf(1)) else image.reset()
            OTA_RAW_DATA -> image.write(request)
            DFU_PACKET -> (if (dfuType == 1) initPacket else image).write(request)
            DFU_CONTROL_POINT -> dfuControl(relay, request)
        }
    }

    private fun command(relay: Relay, request: ByteArray) {
        written.add(request)
        val type = request[4].toInt() and 0xFF
        val nameId = request[5].toInt() and 0xFF
        if (type == LOG_EVENT or 0x80) {
            sendNextLog(relay)
            return
        }
        val payload = request.copyOfRange(8, request.size)
        val reply = if (nameId in refused) null else answer(type, nameId, payload)
        val status = when {
            nameId in refused -> INVALID_STATE
            reply == null -> INVALID_PACKET_ID
            else -> SUCCESS
        }
        relay.notify(responses, packet(type or 0x80, nameId, u16(request, 6), byteArrayOf(status.toByte()) + (reply ?: byteArrayOf())))
        if (type == CONFIG && nameId == TRIGGER_LOG_FLUSH && u16(payload, 0) > 0) sendNextLog(relay)
    }

    /**
     * Secure DFU control point: select (6), create (1), set PRN (2), checksum (3), execute (4);
     * each answered with 0x60, the op code, success and, for select and checksum, the offset and
     * CRC32 of the object type's data so far (little-endian).
     */
    private fun dfuControl(relay: Relay, op: ByteArray) {
        val code = op[0].toInt()
        if (code == 6 || code == 1) dfuType = op[1].toInt()
        if (code == 1 && dfuType == 1) initPacket.reset()
        val data = (if (dfuType == 1) initPacket else image).toByteArray()
        val state = le(data.size) + le(CRC32().apply { update(data) }.value.toInt())
        val reply = when (code) { 6 -> le(DFU_MAX_OBJECT) + state; 3 -> state; else -> byteArrayOf() }
        relay.notify(dfuControlPoint, byteArrayOf(0x60, op[0], 1) + reply)
        val size = initPacket.toByteArray().let { if (it.size < 4) Int.MAX_VALUE else ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN).int }
        // The whole image executed: the device resets to run it, and the link drops soon after.
        if (code == 4 && dfuType == 2 && data.size >= size) {
            handler.postDelayed({ Shadow.extract<ShadowBluetoothGatt>(relay.gatt).notifyDisconnection(address) }, 200)
        }
    }

    /** The response payload for a request, or null for a request the device does not know. */
    private fun answer(type: Int, nameId: Int, payload: ByteArray): ByteArray? = when {
        type == CONFIG -> when (nameId) {
            GET_DEVICE_INFO -> deviceInfo()
            GET_CLOCK -> clock()
            GET_BATTERY_LEVEL -> byteArrayOf(batteryLevel.toByte())
            SET_TREATMENT_SLOT -> byteArrayOf().also { slots[payload[0].toInt() and 0xFF] = payload }
            // A slot never set: no UUID, no name, no colour, no zones.
            GET_TREATMENT_SLOT -> slots[payload[0].toInt() and 0xFF] ?: (payload.copyOf(1) + ByteArray(21))
            TOGGLE_TCS_HEAD_EXPIRATION_EVENTS -> byteArrayOf().also { tcsHeadExpirationEvents = payload[0].toInt() == 1 }
            GET_TCS_HEAD_INFO -> tcsHeadId.toByteArray().copyOf(16)
            SET_USER_ID -> byteArrayOf().also { userId = payload }
            GET_USER_ID -> userId
            GET_WAKE_STATUS -> byteArrayOf(wakeStatus.toByte())
            SET_AUDIO_VOLUME -> byteArrayOf(0).also { volume = payload[0].toInt() and 0xFF }
            GET_AUDIO_VOLUME -> byteArrayOf(volume.toByte())
            TRIGGER_LOG_FLUSH -> ByteBuffer.allocate(2).putShort(logs.size.toShort()).array()
            START_FILE_TRANSFER -> {
                // File type, length (4), name (length first), version.
                fileName = string(payload, 5)
                files[fileName!!] = StoredFile(payload[0].toInt(), payload[6 + (payload[5].toInt() and 0xFF)].toInt())
                byteArrayOf(0, FILE_TOKEN)
            }
            // Token, offset (4), length (2), data: a part is taken when it follows the last one.
            CONTINUE_FILE_TRANSFER -> files[fileName]?.data.let { data ->
                if (data != null && payload[0] == FILE_TOKEN && ByteBuffer.wrap(payload, 1, 4).int == data.size()) {
                    data.write(payload, 7, payload.size - 7)
                    byteArrayOf(0)
                } else byteArrayOf(INVALID_FILE_HANDLE_TOKEN)
            }
            // The files whose names end with the extension: count, then name, size (4), type and version each.
            GET_DIRECTORY_INFO -> files.filterKeys { it.endsWith(string(payload, 0)) }.let { listed ->
                listed.entries.fold(byteArrayOf(0, listed.size.toByte())) { out, (name, f) -> out + lengthFirst(name) + info(f) }
            }
            GET_FILE_INFO -> files[string(payload, 0)]?.let { byteArrayOf(0) + info(it) } ?: byteArrayOf(FILE_NOT_FOUND)
            DELETE_FILE -> byteArrayOf(if (files.remove(string(payload, 0)) != null) 0 else FILE_NOT_FOUND)
            DELETE_UPLOADED_AUDIO_FILES -> byteArrayOf(0).also { files.values.removeIf { it.type == AUDIO_PCM } }
            else -> null
        }
        type == CONTROL -> when (nameId) {
            in CONTROL_EMPTY_REPLY -> byteArrayOf()
            // The state the treatment moved to.
            PAUSE_RESUME_TREATMENT -> payload.copyOf(1)
            // The sound action result takes the file action codes: a file never received is not found.
            PLAY_SOUND -> byteArrayOf(if (string(payload, 0) in files) 0 else FILE_NOT_FOUND)
            STOP_SOUND -> byteArrayOf(0)
            else -> null
        }
        else -> null
    }

    /** A string as the protocol writes it: a length byte, then UTF-8. */
    private fun string(bytes: ByteArray, offset: Int) = String(bytes, offset + 1, bytes[offset].toInt() and 0xFF)

    private fun lengthFirst(text: String) = text.toByteArray().let { byteArrayOf(it.size.toByte()) + it }

    /** Size (4), type and version. */
    private fun info(f: StoredFile) = ByteBuffer.allocate(6).putInt(f.data.size()).put(f.type.toByte()).put(f.version.toByte()).array()

    /** Protocol 2: seconds since 1970; protocol 1: days since 1900 and milliseconds since midnight. */
    private fun clock(): ByteArray {
        val now = Instant.now().epochSecond
        return if (protocolVersion == 2) ByteBuffer.allocate(4).putInt(now.toInt()).array()
        else ByteBuffer.allocate(8).putInt((now / 86400 + DAYS_1900_TO_1970).toInt()).putInt((now % 86400 * 1000).toInt()).array()
    }

    /** Class 2 (Body iO consumer) or node address 1 (LumiSpa), the ODM, firmware 1.4.2. */
    private fun deviceInfo(): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(if (protocolVersion == 2) 2 else 1)
        out.write(byteArrayOf(odm.toByte(), 1, 4, 2))
        if (protocolVersion == 2) out.write(byteArrayOf(0, 9, 1))
        val strings = if (protocolVersion == 2) listOf("BIO-100", "SN-$address", "B-17", name, "NORDIC", "NRF52832")
        else listOf("LSP-200", "SN-$address", name, "NORDIC", "NRF52832")
        strings.forEach { out.write(it.length); out.write(it.toByteArray()) }
        return out.toByteArray()
    }

    private fun sendNextLog(relay: Relay) {
        val (nameId, payload) = logs.removeFirstOrNull() ?: return
        relay.notify(logEvents, packet(LOG_EVENT, nameId, nextEventSequence++, payload))
    }

    private fun packet(type: Int, nameId: Int, sequence: Int, payload: ByteArray): ByteArray =
        ByteBuffer.allocate(8 + payload.size).put(0xFF.toByte()).put(protocolVersion.toByte())
            .putShort(payload.size.toShort()).put(type.toByte()).put(nameId.toByte())
            .putShort(sequence.toShort()).put(payload).array()

    private fun nextAddress() = address.substringBeforeLast(':') + ":%02X".format((address.substringAfterLast(':').toInt(16) + 1) and 0xFF)

    private fun le(value: Int) = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array()

    companion object {
        val SERVICE: UUID = UUID.fromString("50003301-42EB-4202-9DEF-A3BD8F610691")
        val COMMANDS: UUID = UUID.fromString("50003302-42EB-4202-9DEF-A3BD8F610691")
        val RESPONSES: UUID = UUID.fromString("50003303-42EB-4202-9DEF-A3BD8F610691")
        val LOG_EVENTS: UUID = UUID.fromString("50003304-42EB-4202-9DEF-A3BD8F610691")
        private val CCC: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")
        private val REBOOT_SERVICE: UUID = UUID.fromString("0000FF00-CC7A-482A-984A-7F2ED5B3E58F")
        private val REBOOT: UUID = UUID.fromString("0000FE11-8E22-4541-9D4C-21EDAE82ED19")
        private val OTA_SERVICE: UUID = UUID.fromString("0000FE20-CC7A-482A-984A-7F2ED5B3E58F")
        private val OTA_BASE_ADDRESS: UUID = UUID.fromString("0000FE22-8E22-4541-9D4C-21EDAE82ED19")
        private val OTA_CONFIRMATION: UUID = UUID.fromString("0000FE23-8E22-4541-9D4C-21EDAE82ED19")
        private val OTA_RAW_DATA: UUID = UUID.fromString("0000FE24-8E22-4541-9D4C-21EDAE82ED19")
        private val DFU_SERVICE: UUID = UUID.fromString("0000FE59-0000-1000-8000-00805F9B34FB")
        private val DFU_CONTROL_POINT: UUID = UUID.fromString("8EC90001-F315-4F60-9FB8-838830DAEA50")
        private val DFU_PACKET: UUID = UUID.fromString("8EC90002-F315-4F60-9FB8-838830DAEA50")
        private const val OTA_FINISHED = 7
        private const val DFU_MAX_OBJECT = 4096

        const val CONFIG = 0
        const val CONTROL = 1
        const val LOG_EVENT = 2
        const val REALTIME_EVENT = 3
        const val GET_DEVICE_INFO = 0x80
        const val GET_CLOCK = 0x81
        const val GET_BATTERY_LEVEL = 0x83
        const val TRIGGER_LOG_FLUSH = 0x92
        private const val SET_TREATMENT_SLOT = 0x02
        private const val GET_TREATMENT_SLOT = 0x82
        private const val TOGGLE_TCS_HEAD_EXPIRATION_EVENTS = 0x04
        private const val GET_TCS_HEAD_INFO = 0x85
        private const val SET_USER_ID = 0x06
        private const val GET_USER_ID = 0x86
        private const val GET_WAKE_STATUS = 0x87
        private const val START_FILE_TRANSFER = 0x20
        private const val CONTINUE_FILE_TRANSFER = 0x21
        private const val DELETE_FILE = 0x22
        private const val DELETE_UPLOADED_AUDIO_FILES = 0x23
        private const val GET_FILE_INFO = 0x24
        private const val GET_DIRECTORY_INFO = 0x25
        private const val SET_AUDIO_VOLUME = 0x26
        private const val GET_AUDIO_VOLUME = 0x27
        /** Above 0x7F, as a token byte can be. */
        private const val FILE_TOKEN = 0x9A.toByte()
        private const val INVALID_FILE_HANDLE_TOKEN: Byte = 6
        private const val FILE_NOT_FOUND: Byte = 2
        private const val AUDIO_PCM = 1
        /**
         * Start a treatment slot or a defined treatment, stop treatment, toggle realtime alerts,
         * soft and hard reset, trigger an alert, select a hardware slot, start a BIBD treatment,
         * erase all but audio, erase and format.
         */
        private val CONTROL_EMPTY_REPLY = setOf(0x00, 0x01, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x11, 0x12, 0x13)
        private const val PAUSE_RESUME_TREATMENT = 0x02
        private const val PLAY_SOUND = 0x14
        private const val STOP_SOUND = 0x15
        private const val DAYS_1900_TO_1970 = 25567
        private const val SUCCESS = 0
        private const val INVALID_PACKET_ID = 1
        private const val INVALID_STATE = 3

        private fun u16(bytes: ByteArray, offset: Int) =
            ((bytes[offset].toInt() and 0xFF) shl 8) or (bytes[offset + 1].toInt() and 0xFF)
    }
}
