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
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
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
 */
class FakeScdDevice(
    private val context: Context,
    val address: String,
    val name: String,
    /** 2 for a Body iO, 1 for a LumiSpa. */
    private val protocolVersion: Int = 2,
    /** In DFU mode the device advertises its own address in manufacturer data and no service. */
    private val dfuMode: Boolean = false,
) {
    /** Every packet the app wrote to 3302: commands and log event acknowledgements. */
    val written: MutableList<ByteArray> = CopyOnWriteArrayList()
    /** Names (command codes) of requests the device refuses with status INVALID_STATE. */
    val refused: MutableSet<Int> = mutableSetOf()
    /** When false, 3304 cannot be subscribed to. */
    var logCharacteristicNotifies = true
    var batteryLevel = 87

    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    private val handler = Handler(Looper.getMainLooper())
    private val logs = ArrayDeque<Pair<Int, ByteArray>>()
    private var nextEventSequence = 0x8000
    private var gatt: BluetoothGatt? = null
    private var appCallback: BluetoothGattCallback? = null
    private val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val commands = BluetoothGattCharacteristic(COMMANDS,
        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
        BluetoothGattCharacteristic.PERMISSION_WRITE)
    private val responses = notifying(RESPONSES)
    private val logEvents = notifying(LOG_EVENTS)

    init {
        Shadow.extract<ShadowBluetoothDevice>(device).setName(name)
        listOf(commands, responses, logEvents).forEach { service.addCharacteristic(it) }
        Shadow.extract<ShadowBluetoothDevice>(device).setGattConnectionInterceptor { accept(it) }
    }

    private fun notifying(uuid: UUID) = BluetoothGattCharacteristic(uuid,
        BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ).apply {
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
        val scanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner
        Shadow.extract<ShadowBluetoothLeScanner>(scanner)
            .addScanResult(ScanResult(device, ScanRecord.parseFromBytes(ad.toByteArray()), -50, 0))
    }

    /** Queues a log event, sent when the app asks for a log flush. */
    fun queueLogEvent(nameId: Int, payload: ByteArray) {
        logs.addLast(nameId to payload)
    }

    fun pushRealtimeEvent(nameId: Int, payload: ByteArray) {
        notifyLater(responses, packet(REALTIME_EVENT, nameId, nextEventSequence++, payload))
    }

    /** The app's log event acknowledgements, as (sequence, status). */
    fun acknowledgements(): List<Pair<Int, Int>> = written.filter { it[4] == (LOG_EVENT or 0x80).toByte() }
        .map { u16(it, 6) to it[8].toInt() }

    private fun macBytes() = address.split(":").map { it.toInt(16).toByte() }.toByteArray()

    /** A connectGatt to this device: serve its GATT table and come up connected. */
    private fun accept(newGatt: BluetoothGatt) {
        gatt = newGatt
        val shadowGatt = Shadow.extract<ShadowBluetoothGatt>(newGatt)
        appCallback = shadowGatt.gattCallback
        shadowGatt.setGattCallback(Relay())
        shadowGatt.addDiscoverableService(service)
        shadowGatt.allowCharacteristicNotification(responses)
        if (logCharacteristicNotifies) shadowGatt.allowCharacteristicNotification(logEvents)
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        Shadow.extract<ShadowBluetoothManager>(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device)
        handler.post { shadowGatt.notifyConnection(address) }
    }

    /** Passes the link's callbacks on to the app, reading what the app writes on the way. */
    private inner class Relay : BluetoothGattCallback() {
        private val app get() = appCallback!!
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(g, status, newState)
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(g, d, status)
        override fun onPhyUpdate(g: BluetoothGatt, tx: Int, rx: Int, status: Int) = app.onPhyUpdate(g, tx, rx, status)
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)
        @Deprecated("") override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) = app.onCharacteristicChanged(g, c)
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val bytes = c.value.copyOf()
            app.onCharacteristicWrite(g, c, status)
            if (c.uuid == COMMANDS) received(bytes)
        }
    }

    private fun received(request: ByteArray) {
        written.add(request)
        val type = request[4].toInt() and 0xFF
        val nameId = request[5].toInt() and 0xFF
        if (type == LOG_EVENT or 0x80) {
            sendNextLog()
            return
        }
        val payload = request.copyOfRange(8, request.size)
        val reply = if (nameId in refused) null else answer(type, nameId, payload)
        val status = when {
            nameId in refused -> INVALID_STATE
            reply == null -> INVALID_PACKET_ID
            else -> SUCCESS
        }
        notifyLater(responses, packet(type or 0x80, nameId, u16(request, 6), byteArrayOf(status.toByte()) + (reply ?: byteArrayOf())))
        if (type == CONFIG && nameId == TRIGGER_LOG_FLUSH && u16(payload, 0) > 0) sendNextLog()
    }

    /** The response payload for a request, or null for a request the device does not know. */
    private fun answer(type: Int, nameId: Int, payload: ByteArray): ByteArray? = when {
        type == CONFIG -> when (nameId) {
            GET_DEVICE_INFO -> deviceInfo()
            GET_CLOCK -> clock()
            GET_BATTERY_LEVEL -> byteArrayOf(batteryLevel.toByte())
            TRIGGER_LOG_FLUSH -> ByteBuffer.allocate(2).putShort(logs.size.toShort()).array()
            else -> null
        }
        type == CONTROL && nameId in CONTROL_WITHOUT_PAYLOAD -> byteArrayOf()
        else -> null
    }

    /** Protocol 2: seconds since 1970; protocol 1: days since 1900 and milliseconds since midnight. */
    private fun clock(): ByteArray {
        val now = Instant.now().epochSecond
        return if (protocolVersion == 2) ByteBuffer.allocate(4).putInt(now.toInt()).array()
        else ByteBuffer.allocate(8).putInt((now / 86400 + DAYS_1900_TO_1970).toInt()).putInt((now % 86400 * 1000).toInt()).array()
    }

    /** Class 2 (Body iO consumer) or node address 1 (LumiSpa), ODM 2, firmware 1.4.2. */
    private fun deviceInfo(): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(if (protocolVersion == 2) 2 else 1)
        out.write(byteArrayOf(2, 1, 4, 2))
        if (protocolVersion == 2) out.write(byteArrayOf(0, 9, 1))
        val strings = if (protocolVersion == 2) listOf("BIO-100", "SN-$address", "B-17", name, "NORDIC", "NRF52832")
        else listOf("LSP-200", "SN-$address", name, "NORDIC", "NRF52832")
        strings.forEach { out.write(it.length); out.write(it.toByteArray()) }
        return out.toByteArray()
    }

    private fun sendNextLog() {
        val (nameId, payload) = logs.removeFirstOrNull() ?: return
        notifyLater(logEvents, packet(LOG_EVENT, nameId, nextEventSequence++, payload))
    }

    private fun packet(type: Int, nameId: Int, sequence: Int, payload: ByteArray): ByteArray =
        ByteBuffer.allocate(8 + payload.size).put(0xFF.toByte()).put(protocolVersion.toByte())
            .putShort(payload.size.toShort()).put(type.toByte()).put(nameId.toByte())
            .putShort(sequence.toShort()).put(payload).array()

    private fun notifyLater(characteristic: BluetoothGattCharacteristic, bytes: ByteArray) {
        handler.post {
            characteristic.value = bytes
            @Suppress("DEPRECATION")
            appCallback?.onCharacteristicChanged(gatt!!, characteristic)
        }
    }

    companion object {
        val SERVICE: UUID = UUID.fromString("50003301-42EB-4202-9DEF-A3BD8F610691")
        val COMMANDS: UUID = UUID.fromString("50003302-42EB-4202-9DEF-A3BD8F610691")
        val RESPONSES: UUID = UUID.fromString("50003303-42EB-4202-9DEF-A3BD8F610691")
        val LOG_EVENTS: UUID = UUID.fromString("50003304-42EB-4202-9DEF-A3BD8F610691")
        private val CCC: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")

        const val CONFIG = 0
        const val CONTROL = 1
        const val LOG_EVENT = 2
        const val REALTIME_EVENT = 3
        const val GET_DEVICE_INFO = 0x80
        const val GET_CLOCK = 0x81
        const val GET_BATTERY_LEVEL = 0x83
        const val TRIGGER_LOG_FLUSH = 0x92
        /** Stop treatment, soft and hard reset, erase all but audio, erase and format. */
        private val CONTROL_WITHOUT_PAYLOAD = setOf(0x03, 0x05, 0x06, 0x12, 0x13)
        private const val DAYS_1900_TO_1970 = 25567
        private const val SUCCESS = 0
        private const val INVALID_PACKET_ID = 1
        private const val INVALID_STATE = 3

        private fun u16(bytes: ByteArray, offset: Int) =
            ((bytes[offset].toInt() and 0xFF) shl 8) or (bytes[offset + 1].toInt() and 0xFF)
    }
}
