/*
 * Manages one BLE peripheral link on Android: connecting and disconnecting through BluetoothGatt,
 * discovering services into a UUID tree, subscribing to notifications and writing characteristics
 * with a timeout per write. Connection, disconnection, discovery and descriptor writes each keep
 * one pending ResultCallbacks slot, and the matching BluetoothGattCallback event settles it.
 * Writes run in two lanes: no-response writes go out while a per-device window has room, and all
 * other writes go one at a time. In both lanes a write that cannot go out yet waits in a shared
 * queue. Each write is tracked by a key taken from its bytes, which ties together the write
 * callback, the main-looper timeout and, for protocol packets, the reply notification that carries
 * the same sequence. The code needs this order: connect, then discover services, then
 * getCharacteristic, then subscribe or write.
 */
package com.telnonex.system

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper

import com.telnonex.Logger
import com.telnonex.ResultCallbacks
import com.telnonex.scd.ErrorPair
import com.telnonex.utils.SynchronizedValue
import com.telnonex.utils.Utils

import java.util.Date
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * autoConnect is passed to connectGatt, and disconnect and some disconnect events clear it.
 * onCharacteristicNotify receives every notification after reply matching has run.
 */
@SuppressLint("MissingPermission")
@Suppress("DEPRECATION")
class SystemBluetoothDevice(
    val appContext: Context,
    val bluetoothManager: BluetoothManager,
    val device: BluetoothDevice,
    val virtualMacAddress: String?,
    val eventsEmitter: SystemBluetoothEventsEmitter,
    val requestedMtu: UShort?,
    var autoConnect: Boolean,
    var onCharacteristicNotify: (BluetoothGattCharacteristic) -> Unit
) {
    /**
     * Pending write state. waitForResponse holds the mode chosen after fallback, not the one the
     * caller asked for. awaitsReply is set only when the caller asked for a response to a protocol
     * packet, the one kind of write that a reply notification can be matched to.
     */
    private class Command(
        val timeout: Handler,
        val waitForResponse: Boolean,
        val awaitsReply: Boolean
    )
    /**
     * A write held back in writeRequests because its lane was busy. It keeps the caller's own
     * waitForResponse so the lane test can be repeated when the queue is drained.
     */
    private class WriteRequest(
        val data: ByteArray,
        val characteristic: BluetoothGattCharacteristic,
        val timeoutMS: ULong,
        val waitForResponse: Boolean,
        val callbacks: ResultCallbacks
    )

    /**
     * Snapshot of one discovered GATT service, keyed by UUID. If a UUID repeats at one level, the
     * last one seen is kept.
     */
    class Service(
        gattService: BluetoothGattService,
    ) {
        val services: MutableMap<UUID, Service> = mutableMapOf()
        val characteristics: MutableMap<UUID, BluetoothGattCharacteristic> = mutableMapOf()

        init {
            Logger.debug("Discovered: ${gattService.uuid} service")
            gattService.characteristics.forEach { characteristic ->
                Logger.debug("Discovered: ${characteristic.uuid} characteristic")
                characteristics[characteristic.uuid] = characteristic
            }
            // Included services recurse through this constructor, so the tree mirrors the nesting
            // that getCharacteristic walks.
            gattService.includedServices.forEach {
                services[it.uuid] = Service(it)
            }
        }
    }

    /**
     * Set by connect and used as the base for the connect, discovery and disconnect durations
     * logged in the callbacks. It is zero until connect runs.
     */
    var connectStartTime: Long = 0
        private set
    private var gattConnectStartTime: Long = 0
    /**
     * The next connected event logs the gap since this time and resets it, so zero means there is
     * no gap to report.
     */
    private var lastDisconnectTime: Long = 0
    /**
     * Hooks for the owner. onConnectionCancelled, when set, takes the place of onDisconnect in the
     * two cancel cases of onConnectionStateChange.
     */
    var onConnected: ((BluetoothDevice, BluetoothGatt) -> Unit)? = null
    var onDisconnect: ((BluetoothDevice) -> Unit)? = null
    var onConnectionCancelled: ((BluetoothDevice) -> Unit)? = null
    /**
     * Set once in init from the adapter's bonded list at construction time.
     */
    var wasBonded: Boolean = false
        private set
    /**
     * Only logs bond transitions. A missing extra reads as BluetoothDevice.ERROR and logs as
     * UNKNOWN. connect registers it and close unregisters it.
     */
    private val bondStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == BluetoothDevice.ACTION_BOND_STATE_CHANGED) {
                val state = intent.getIntExtra(
                    BluetoothDevice.EXTRA_BOND_STATE,
                    BluetoothDevice.ERROR
                )
                val previousState = intent.getIntExtra(
                    BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
                    BluetoothDevice.ERROR
                )

                val stateName = getBondStateName(state)
                val previousStateName = getBondStateName(previousState)

                Logger.debug("🔐  Bond State Changed: $previousStateName ($previousState) → $stateName ($state) for ${device.address}")
            }
        }
    }
    /**
     * Reports the current flag, which disconnect and the cancel paths of the disconnect event set
     * to false.
     */
    fun willAutoConnect(): Boolean {
        return autoConnect
    }
    /**
     * Set by connect from connectGatt. Methods that dereference it with !! throw if they run
     * before connect.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * One pending slot per operation: the method that starts the operation sets it, and the
     * matching GATT callback settles it.
     */
    private val connectionCallbacks = SynchronizedValue<ResultCallbacks>()
    private val disconnectionCallbacks = SynchronizedValue<ResultCallbacks>()
    private val discoveryCallbacks = SynchronizedValue<ResultCallbacks>()
    /**
     * Per write key, the wrapper callbacks that sendWrite installs. onCharacteristicWrite,
     * onCharacteristicChanged or the timeout settles them. A new write with the same key
     * overwrites the entry.
     */
    private var characteristicWriteCallbacks = mutableMapOf<String, SynchronizedValue<ResultCallbacks>>()
    private val descriptorWriteCallbacks = SynchronizedValue<ResultCallbacks>()
    /**
     * True while the one-at-a-time lane has a write out. onCharacteristicWrite clears it on every
     * write callback and then sends the next write for that lane.
     */
    private var writeInProgress = false
    /**
     * Shared FIFO for both lanes. Each lane takes the first entry that belongs to it, so order is
     * kept within a lane but not across lanes.
     */
    private var writeRequests = mutableListOf<WriteRequest>()
    /**
     * The write keys of the writes handed to the stack, oldest first. Write callbacks come in this
     * order, while the characteristic's value holds only the bytes set last.
     */
    private val writeKeysInFlight = ArrayDeque<String>()
    /**
     * If the emitter lookup throws, the lower-case address is used, which has no '>' and so gives
     * an empty suffix.
     */
    private val deviceId: String = try {
        SystemBluetoothEventsEmitter.getDeviceId(device.address.lowercase())
    } catch (e: Exception) {
        device.address.lowercase()
    }
    /**
     * The text after the first '>', lower-cased, or empty when there is none; for example "x>BDIO"
     * gives "bdio".
     */
    private val deviceIdSuffix: String = deviceId.substringAfter(">", "").lowercase()
    /**
     * Only the "bdio" suffix asks for 2M PHY; every other suffix, "lmsp" included, asks for 1M.
     * Used in connectGatt and in the PHY request made after connecting.
     */
    private val preferredPhy = when {
        deviceIdSuffix == "bdio" -> BluetoothDevice.PHY_LE_2M_MASK
        deviceIdSuffix == "lmsp" -> BluetoothDevice.PHY_LE_1M_MASK
        else -> BluetoothDevice.PHY_LE_1M_MASK
    }
    /**
     * Size of the no-response window: 10 writes for "bdio", 6 for anything else.
     */
    private val maxWindowNoRsp = when {
        deviceIdSuffix == "bdio" -> 10
        deviceIdSuffix == "lmsp" -> 6
        else -> 6
    }.also {
        Logger.trace("ℹ️  MAX_IN_FLIGHT_NO_RSP set to $it for device ${device.name ?: device.address}")
    }
    /**
     * MAX_IN_FLIGHT_NO_RSP and maxInFlightNoRsp hold this same size. The lane checks compare
     * against maxInFlightNoRsp, and MAX_IN_FLIGHT_NO_RSP appears only in a log message.
     */
    private val MAX_IN_FLIGHT_NO_RSP: Int = maxWindowNoRsp
    /**
     * No-response writes handed to the stack and not yet seen in onCharacteristicWrite.
     * writeToCharacteristic and the drain loop raise it, and each no-response write callback
     * lowers it, never below zero.
     */
    private var inFlightNoRsp = 0
    private var mtuRequestStartTime: Long = 0

    private val maxInFlightNoRsp = MAX_IN_FLIGHT_NO_RSP
    /**
     * Top-level discovered services. discoverServicesForDevice clears it, onServicesDiscovered
     * fills it and getCharacteristic reads it.
     */
    private var servicesTree = mutableMapOf<UUID, Service>()

    /**
     * Addresses are compared ignoring case against every bonded device of the adapter.
     */
    init {
        wasBonded = bluetoothManager.adapter.bondedDevices.any {
            device.address.lowercase().equals(it.address.lowercase(), ignoreCase = true)
        }
    }

    /**
     * Held while the write state (the queue, the window and lane counters, the pending callbacks
     * and timers) is read or changed: callers' threads, the binder thread's callbacks and the main
     * looper's timers all reach it.
     */
    private val bleMutex = ReentrantLock()
    /**
     * Per write key, the timer Handler and lane flags of a write that is still pending.
     * onCharacteristicWrite reads the flags of the key it pops, so once an entry has been removed,
     * a successful write callback for that key settles nothing.
     */
    private var commandTimeouts = mutableMapOf<String, Command>()

    /**
     * Receives every GATT event for this link. Because connectGatt is given no Handler, these
     * callbacks run off the main thread, and disconnect and sendWrite also call them directly to
     * feed in events the stack will not send.
     */
    private val bluetoothDeviceCallbacks = object : BluetoothGattCallback() {
        // Logs only. A mismatch is reported only when 2M was asked for and either direction came
        // back as something else.
        override fun onPhyUpdate(gatt: BluetoothGatt?, txPhy: Int, rxPhy: Int, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                val errorName = gattStatusToString(status)
                Logger.debug("ℹ️  PHY update failed with status=$status ($errorName). Controller may retry.")
                return
            }
            val tx = phyToString(txPhy)
            val rx = phyToString(rxPhy)
            val requested = phyToString(this@SystemBluetoothDevice.preferredPhy)
            if (preferredPhy == BluetoothDevice.PHY_LE_2M_MASK &&
                (txPhy != BluetoothDevice.PHY_LE_2M_MASK || rxPhy != BluetoothDevice.PHY_LE_2M_MASK)) {
                Logger.debug("⚠️  Final PHY mismatch: requested $requested, got TX=$tx, RX=$rx")
            } else {
                Logger.debug("ℹ️  PHY Updated: TX=$tx, RX=$rx (preferred=$requested)")
            }
        }
        // Logs only.
        override fun onPhyRead(gatt: BluetoothGatt?, txPhy: Int, rxPhy: Int, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Logger.debug("⚠️  PHY read failed with status=$status")
                return
            }
            val tx = phyToString(txPhy)
            val rx = phyToString(rxPhy)
            val requested = phyToString(this@SystemBluetoothDevice.preferredPhy)
            Logger.debug("ℹ️  PHY Read: requested $requested, current TX=$tx, RX=$rx")
        }
        // Settles the connect and disconnect callbacks from one event. Only the connected and
        // disconnected states are handled; other states are only logged.
        override fun onConnectionStateChange(
            callbackGatt: BluetoothGatt?,
            status: Int,
            newState: Int
        ) {
            Logger.debug("BluetoothGattCallback::onConnectionStateChange(${callbackGatt?.device?.address}, $status, $newState)")
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // Writes sent on an earlier link get no write callback on this one.
                    bleMutex.withLock { writeKeysInFlight.clear() }
                    val connectedAt = System.currentTimeMillis()
                    val duration = (connectedAt - connectStartTime) / 1000.0
                    Logger.debug("⏱️  Connection Time After Raw GATT Connect: ${"%.2f".format(duration)} s")
                    val internalDuration = (System.currentTimeMillis() - gattConnectStartTime) / 1000.0
                    Logger.debug("⏱️  Internal GATT Stack Connect Time: ${"%.2f".format(internalDuration)} s")
                    if (lastDisconnectTime > 0) {
                        val sinceLast = (connectedAt - lastDisconnectTime) / 1000.0
                        Logger.debug("⏱️  Time Since Last Disconnect: ${"%.2f".format(sinceLast)} s")
                        lastDisconnectTime = 0
                    }
                    // onConnected receives the stored gatt field; callbackGatt is used only for
                    // the null check.
                    onConnected?.let {
                        if (callbackGatt != null) {
                            it.invoke(device, gatt!!)
                        } else {
                            Logger.critical("onConnectionStateChange(): callbackGatt is null")
                        }
                    }
                    // Only 2M devices ask for the PHY again here. The result arrives in
                    // onPhyUpdate, and an exception is only logged.
                    try {
                        if (preferredPhy == BluetoothDevice.PHY_LE_2M_MASK) {
                            Logger.debug("ℹ️  Re-requesting preferredPHY post-connection.")
                            callbackGatt?.setPreferredPhy(BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_OPTION_NO_PREFERRED)
                        }
                    } catch (e: Exception) {
                        Logger.debug("⚠️ Unable to request preferred PHY: ${e.message}")
                    }
                    // Success only when status is GATT_SUCCESS; any other status fails the connect
                    // with CONNECTION_ESTABLISHING_ERROR.
                    connectionCallbacks.doWithIfValidAndClear { callback ->
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            callback.onSuccess()
                        } else {
                            callback.onError(SystemBluetoothEngineError.CONNECTION_ESTABLISHING_ERROR)
                        }
                    }
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    val disconnectTime = System.currentTimeMillis()
                    val totalDuration = (disconnectTime - connectStartTime) / 1000.0
                    // Stored so the next connected event can log the reconnect gap.
                    lastDisconnectTime = disconnectTime
                    Logger.debug("❌  Disconnected At: $disconnectTime - After ${"%.2f".format(totalDuration)} s (Device Address: ${device.address})")

                    val name = callbackGatt?.device?.name ?: device.name ?: ""
                    // The emitter hears about every disconnect, cancelled ones included, before
                    // any callback runs. It uses the virtual MAC address when one was given.
                    eventsEmitter.onDeviceDisconnected(name, emittedAddress)
                    val bondState = callbackGatt?.device?.bondState
                    val bondStateName = getBondStateName(bondState ?: BluetoothDevice.ERROR)
                    Logger.debug("ℹ️  Bond State on Disconnect: $bondStateName ($bondState)")
                    // A disconnect started by disconnect() completes here, and its wrapper closes
                    // gatt on either outcome.
                    disconnectionCallbacks.doWithIfValidAndClear { callback ->
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            callback.onSuccess()
                        } else {
                            callback.onError(SystemBluetoothEngineError.CONNECTION_ESTABLISHING_ERROR)
                        }
                    }
                    // A connect attempt that fails ends here with an error status, and no connected
                    // event follows to settle its callback.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        connectionCallbacks.doWithIfValidAndClear { callback ->
                            callback.onError(SystemBluetoothEngineError.CONNECTION_ESTABLISHING_ERROR)
                        }
                    }
                    // Status 22: connection terminated by the local host
                    if(status == 22) {
                        autoConnect = false
                        // When onConnectionCancelled is null, the event goes on to the check below
                        // and then to onDisconnect, with autoConnect already cleared.
                        if (onConnectionCancelled != null) {
                            onConnectionCancelled?.invoke(device)
                            gatt?.close()
                            return
                        }
                    }
                    // On API 31 through 33, a drop while the device is unbonded is also treated as
                    // a cancel.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S && android.os.Build.VERSION.SDK_INT <= 33 && callbackGatt?.device?.bondState == BluetoothDevice.BOND_NONE) {
                        autoConnect = false
                        if (onConnectionCancelled != null) {
                            onConnectionCancelled?.invoke(device)
                            gatt?.close()
                            return
                        }
                    }
                    // Reached for ordinary drops and for cancels when no onConnectionCancelled
                    // hook is set.
                    onDisconnect?.invoke(device)
                }
            }
        }

        // The tree is filled inside the block handed to discoveryCallbacks, after
        // discoverServicesForDevice cleared it. A non-success status fails with
        // DISCOVER_SERVICES_FAILURE.
        override fun onServicesDiscovered(
            callbackGatt: BluetoothGatt?,
            status: Int
        ) {
            Logger.debug("BluetoothGattCallback::onServicesDiscovered(${callbackGatt?.device?.address}, $status)")
            discoveryCallbacks.doWithIfValidAndClear { callback ->
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    callbackGatt!!.services.forEach { gattService ->
                        servicesTree[gattService.uuid] = Service(gattService)
                    }
                    val time = System.currentTimeMillis()
                    val duration = (time - connectStartTime)/1000.0
                    Logger.debug("⏱️  Connection Time After Services Discovered is ${"%.2f".format(duration)} s")
                    callback.onSuccess()
                } else {
                    callback.onError(SystemBluetoothEngineError.DISCOVER_SERVICES_FAILURE)
                }
            }
        }

        // Logs only; nothing here starts a read.
        override fun onCharacteristicRead(
            callbackGatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            Logger.debug("BluetoothGattCallback::onCharacteristicRead(${callbackGatt?.device?.address}, ${characteristic?.uuid} ,$status)")
        }

        // No-response writes are completed here. A with-response write that awaits a reply
        // succeeds when onCharacteristicChanged sees a protocol packet with the same key; any other
        // with-response write succeeds here. Either fails on a non-success status or when its
        // timer fires.
        override fun onCharacteristicWrite(
            callbackGatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            Logger.debug("BluetoothGattCallback::onCharacteristicWrite(${callbackGatt?.device?.address}, ${characteristic?.uuid} ,$status)")
            bleMutex.withLock {
                // Null when nothing is recorded, such as after a connected event cleared the
                // deque. In that case only the lane bookkeeping further down runs.
                val sentKey = writeKeysInFlight.removeFirstOrNull()
                // A no-response write is completed here whether it succeeded or failed, so a failed
                // one also gives back its window slot.
                if (status == BluetoothGatt.GATT_SUCCESS ||
                    sentKey?.let { commandTimeouts[it] }?.waitForResponse == false) {
                    // A key with no Command left, because a timeout or an earlier settle removed
                    // it, matches neither branch below.
                    sentKey?.let { writeKey ->
                        val writeRequest = commandTimeouts[writeKey]
                        if (writeRequest != null && !writeRequest.waitForResponse) {
                            cancelTimeoutTimer(writeKey)
                            characteristicWriteCallbacks[writeKey]?.doWithIfValidAndClear { callback ->
                                if (status == BluetoothGatt.GATT_SUCCESS) {
                                    callback.onSuccess()
                                } else {
                                    callback.onError(SystemBluetoothEngineError.CHARACTERISTIC_WRITE_FAIL)
                                }
                            }
                            // Each no-response callback frees one slot, then refills the window
                            // from the queue in order. For example, with a window of 6, 6 in
                            // flight and 3 queued, one callback drops the count to 5 and sends one
                            // queued write, which leaves 2 waiting.
                            if (inFlightNoRsp > 0) {
                                inFlightNoRsp--
                            }
                            while (inFlightNoRsp < maxInFlightNoRsp) {
                                val idxLocal = writeRequests.indexOfFirst {
                                    !it.waitForResponse && supportsWriteNoResponse(it.characteristic)
                                }
                                if (idxLocal < 0) break
                                val req = writeRequests.removeAt(idxLocal)
                                inFlightNoRsp++
                                Logger.debug("ℹ️  Draining NR window (${inFlightNoRsp}/${maxInFlightNoRsp})")
                                sendWrite(req.characteristic, req.data, req.timeoutMS, req.waitForResponse, req.callbacks)
                            }
                        } else if (writeRequest != null && !writeRequest.awaitsReply) {
                            characteristicWriteCallbacks[writeKey]?.doWithIfValidAndClear { callback ->
                                callback.onSuccess()
                            }
                        }
                    }
                } else {
                    // A failed with-response write fails here, and the wrapper's onError also
                    // drops its timer.
                    sentKey?.let {
                        characteristicWriteCallbacks[it]?.doWithIfValidAndClear { callback ->
                            callback.onError(SystemBluetoothEngineError.CHARACTERISTIC_WRITE_FAIL)
                        }
                    }
                }

                // The one-at-a-time lane is freed on every write callback, whichever lane the
                // write came from. Its next entry is the first queued request that asked for a
                // response or whose characteristic lacks the no-response property.
                writeInProgress = false
                val indexOfWriteRequest = writeRequests.indexOfFirst {
                    it.waitForResponse || !supportsWriteNoResponse(it.characteristic)
                }
                if (indexOfWriteRequest >= 0) {
                    writeInProgress = true
                    Logger.debug("ℹ️  Calling delayed write request (with-response)")
                    val rq = writeRequests.removeAt(indexOfWriteRequest)
                    sendWrite(rq.characteristic, rq.data, rq.timeoutMS, rq.waitForResponse, rq.callbacks)
                }
            }
        }

        // Runs under bleMutex, so a reply cannot interleave with the write callback or the timer
        // for the same key. onCharacteristicNotify is also called with the lock held.
        override fun onCharacteristicChanged(
            callbackGatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?
        ) {
            Logger.debug("BluetoothGattCallback::onCharacteristicChanged(${callbackGatt?.device?.address}, ${characteristic?.uuid})")
            bleMutex.withLock {
                if (characteristic == null) {
                    Logger.critical("onCharacteristicChanged() called with null characteristic parameter")
                    return@withLock
                }
                Logger.debug("onCharacteristicChanged ${callbackGatt?.device?.address}, ${characteristic.uuid}")
                val value = characteristic.value!!
                // Only values that pass the frame check are matched to a pending write; any other
                // value is only passed on.
                if (isProtocolPacket(value)) {
                    val writeKey = getWriteKey(value)
                    cancelTimeoutTimer(writeKey)
                    // The timer is cancelled even when no callbacks are registered under the key.
                    characteristicWriteCallbacks[writeKey]?.doWithIfValid { callback ->
                        Logger.debug("onCharacteristicChanged to value ${Utils.bytesToPrettyHex(characteristic.value!!)}")
                        callback.onSuccess()
                    }
                }
                onCharacteristicNotify(characteristic)
            }
        }

        // Splits data into chunks and queues them all at once through writeToCharacteristic. Only
        // the last chunk is written with response and carries the caller's callbacks; earlier
        // chunks report only errors, so the caller may get an onError for each failed chunk and
        // still get the last chunk's result. Empty data sends nothing and never calls the
        // callbacks.
        fun writeLargeData(characteristic: BluetoothGattCharacteristic,
            data: ByteArray,
            perChunkTimeoutMS: Long = 2000,
            callbacks: ResultCallbacks
        ) {
            if (!isConnected()) {
                callbacks.onError(SystemBluetoothEngineError.DEVICE_NOT_CONNECTED)
                return
            }
            if (!isCharacteristicWritable(characteristic)) {
                callbacks.onError(SystemBluetoothEngineError.CHARACTERISTIC_NOT_WRITABLE)
                return
            }

            // requestedMtu is the value the constructor received; onMtuChanged does not update it.
            // With 185 the chunk size is 182, so 400 bytes go out as 182, 182 and 36. With no MTU
            // it is 23, which gives 20-byte chunks.
            val mtu = requestedMtu?.toInt() ?: 23
            val chunkSize = (mtu - 3).coerceAtLeast(20)

            var offset = 0
            while (offset < data.size) {
                val end = (offset + chunkSize).coerceAtMost(data.size)
                val chunk = data.copyOfRange(offset, end)
                val isLast = end == data.size
                // Non-last chunks forward only errors and ignore success.
                val nestedCallbacks: ResultCallbacks = if (isLast) callbacks else object : ResultCallbacks() {
                    override fun onSuccess() {}
                    override fun onError(error: ErrorPair) {
                        callbacks.onError(error)
                    }
                }
                writeToCharacteristic(characteristic, chunk, perChunkTimeoutMS.toULong(), isLast, nestedCallbacks)
                offset = end
            }
        }

        override fun onDescriptorRead(
            callbackGatt: BluetoothGatt?,
            descriptor: BluetoothGattDescriptor?,
            status: Int
        ) {
            Logger.debug("BluetoothGattCallback::onDescriptorRead(${callbackGatt?.device?.address}, ${descriptor?.uuid}, $status)")
        }

        // Settles the subscription started in performDescWriteCall; a non-success status fails
        // with CHARACTERISTIC_SUBSCRIBE_DESCRIPTOR_WRITE_FAILED.
        override fun onDescriptorWrite(
            callbackGatt: BluetoothGatt?,
            descriptor: BluetoothGattDescriptor?,
            status: Int
        ) {
            Logger.debug("BluetoothGattCallback::onDescriptorWrite(${callbackGatt?.device?.address}, ${descriptor?.uuid}, $status)")
            descriptorWriteCallbacks.doWithIfValidAndClear { callback ->
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    callback.onSuccess()
                } else {
                    callback.onError(SystemBluetoothEngineError.CHARACTERISTIC_SUBSCRIBE_DESCRIPTOR_WRITE_FAILED)
                }
            }
        }

        override fun onReliableWriteCompleted(callbackGatt: BluetoothGatt?, status: Int) {
            Logger.debug("BluetoothGattCallback::onReliableWriteCompleted(${callbackGatt?.device?.address}, $status)")
        }

        override fun onReadRemoteRssi(
            callbackGatt: BluetoothGatt?,
            rssi: Int,
            status: Int
        ) {
            Logger.debug("BluetoothGattCallback::onReadRemoteRssi(${callbackGatt?.device?.address}, $rssi, $status)")
        }

        override fun onMtuChanged(callbackGatt: BluetoothGatt?, changedMTU: Int, status: Int) {
            Logger.debug("BluetoothGattCallback::onMtuChanged(${callbackGatt?.device?.address}, $changedMTU, $status)")
        }
    }

    /**
     * Starts an asynchronous connect. The callbacks are settled in onConnectionStateChange, either
     * by a connected event or by a disconnected event with an error status. The bond receiver is
     * registered on each call.
     */
    fun connect(callbacks: ResultCallbacks) {
        Logger.trace("SystemBluetoothDevice::connect()")
        connectStartTime = System.currentTimeMillis()
        Logger.debug("⏱️   Connect() started at: $connectStartTime (${Date(connectStartTime)})")
        gattConnectStartTime = System.currentTimeMillis()
        val filter = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        appContext.registerReceiver(bondStateReceiver, filter)
        connectionCallbacks.set(callbacks)

        val transportType = BluetoothDevice.TRANSPORT_LE
        val phyString = if (preferredPhy == BluetoothDevice.PHY_LE_2M_MASK) {
            "🐦‍🔥🐦‍🔥  PHY_LE_2M"
        } else {
            "🐦‍🔥 PHY_LE_1M"
        }
        Logger.debug("🐦‍🔥  Using connectGatt with TRANSPORT_LE and $phyString")
        gatt = device.connectGatt(
            appContext,
            autoConnect,
            bluetoothDeviceCallbacks,
            transportType,
            preferredPhy
        )
        // Priority is asked for right away and again 500 ms later on the main looper. The delayed
        // call uses whatever gatt is current by then, and its failure is only logged.
        requestHighPriorityConnection()
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                gatt?.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
            } catch (e: Exception) {
                Logger.debug("⚠️  Unable to re‑request high connection priority: ${e.message}")
            }
        }, 500)
    }

    /**
     * Returns whether the stack accepted the request, and throws if connect has not set gatt.
     */
    fun requestHighPriorityConnection(): Boolean {
        Logger.trace("SystemBluetoothDevice::requestHighPriorityConnection()")
        return gatt!!.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
    }

    /**
     * Starts the teardown without waiting; the outcome comes through onConnectionStateChange.
     */
    private fun notConfirmedDisconnect() {
        Logger.trace("SystemBluetoothDevice::notConfirmedDisconnect()")
        gatt?.disconnect()
    }

    /**
     * Clears autoConnect first, so willAutoConnect reports false and the cancel hooks see the same
     * flag.
     */
    fun disconnect(callbacks: ResultCallbacks) {
        Logger.trace("SystemBluetoothDevice::disconnect()")
        Logger.debug("isDisconnectable: ${isDisconnectable()}")
        autoConnect = false

        // Connecting counts as disconnectable, so a pending connect attempt can be torn down as
        // well.
        if (isDisconnectable()) {
            disconnectionCallbacks.set(object : ResultCallbacks() {
                override fun onError(error: ErrorPair) {

                    Logger.debug("🔴  Error during disconnect:$error")
                    gatt?.close()
                    callbacks.onError(error)
                }

                override fun onSuccess() {

                    Logger.debug("✅  Disconnect Was Successful!")
                    gatt?.close()
                    callbacks.onSuccess()
                }
            })
            notConfirmedDisconnect()
        } else {
            // When the link is already down, gatt is closed and a successful disconnect event is
            // fed in by hand. The emitter and the disconnect hooks therefore still run before the
            // caller hears success.
            gatt?.close()
            bluetoothDeviceCallbacks.onConnectionStateChange(
                gatt,
                BluetoothGatt.GATT_SUCCESS,
                BluetoothGatt.STATE_DISCONNECTED
            )
            callbacks.onSuccess()
        }
    }

    /**
     * Clears the old tree before asking, so getCharacteristic fails with NO_SUCH_SERVICE until
     * onServicesDiscovered refills it.
     */
    fun discoverServicesForDevice(callbacks: ResultCallbacks) {
        Logger.trace("SystemBluetoothDevice::discoverServicesForDevice()")
        if (!isConnected()) {
            callbacks.onError(SystemBluetoothEngineError.DEVICE_NOT_CONNECTED)
            return
        }
        discoveryCallbacks.set(callbacks)
        servicesTree.clear()
        gatt!!.discoverServices()
    }

    /**
     * All chain entries except the last name nested included services, and the last names the
     * characteristic. For example, getCharacteristic(S, I, C) reads
     * servicesTree[S].services[I].characteristics[C]. With an empty chain the last index is -1, so
     * the lookup throws an index exception rather than SystemBLEEngineException.
     */
    fun getCharacteristic(firstServiceUUID: UUID, vararg uuidsChain: UUID): BluetoothGattCharacteristic {
        var service = servicesTree[firstServiceUUID] ?: throw SystemBLEEngineException(SystemBluetoothEngineError.NO_SUCH_SERVICE)
        for (i in 0 until uuidsChain.size-1) {
            service = service.services[uuidsChain[i]] ?: throw SystemBLEEngineException(SystemBluetoothEngineError.NO_SUCH_SERVICE)
        }
        return service.characteristics[uuidsChain[uuidsChain.size-1]] ?: throw SystemBLEEngineException(SystemBluetoothEngineError.NO_SUCH_CHARACTERISTIC)
    }

    /**
     * True if either write property is set. Infix and and or bind tighter than !=, so the combined
     * mask is what is compared with zero.
     */
    private fun isCharacteristicWritable(characteristic: BluetoothGattCharacteristic): Boolean {
        return characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE or
            (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
    }

    private fun isCharacteristicNotifiable(characteristic: BluetoothGattCharacteristic): Boolean {
        return characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0
    }
    private fun isCharacteristicIndicateable(characteristic: BluetoothGattCharacteristic): Boolean {
        return characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0
    }
    /**
     * Decides the lane in writeToCharacteristic and in both drain loops of onCharacteristicWrite.
     */
    private fun supportsWriteNoResponse(ch: BluetoothGattCharacteristic): Boolean =
        ch.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0

    private fun computeMaxWindow(device: BluetoothDevice): Int {
        return maxWindowNoRsp
    }

    /**
     * Every call site holds bleMutex already; the nested withLock below works because
     * ReentrantLock lets the same thread in again.
     */
    private fun sendWrite(
        characteristic: BluetoothGattCharacteristic,
        bytes: ByteArray,
        timeoutMS: ULong,
        waitForResponse: Boolean,
        callbacks: ResultCallbacks
    ) {
        val canWriteWithResponse =
            characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0
        val canWriteNoResponse =
            characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0

        // A write is tracked with a response timeout unless it can go out without response;
        // the write type falls back to whatever the characteristic supports.
        val useWithResponse: Boolean = waitForResponse || !canWriteNoResponse
        // Example: with waitForResponse true on a characteristic that has only the no-response
        // property, the third branch fails and the fourth picks WRITE_TYPE_NO_RESPONSE. The
        // Command still records the with-response lane, and a timer runs.
        characteristic.writeType = when {
            useWithResponse && canWriteWithResponse -> BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            !useWithResponse && canWriteNoResponse -> BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            canWriteWithResponse -> BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            canWriteNoResponse -> BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            else -> {
                val writeKey = getWriteKey(bytes)
                characteristicWriteCallbacks[writeKey]?.doWithIfValidAndClear {
                    it.onError(SystemBluetoothEngineError.CHARACTERISTIC_NOT_WRITABLE)
                }
                return
            }
        }
        // The value and write key come from the same bytes. onCharacteristicWrite takes the key
        // from writeKeysInFlight, as the value may already hold a later write's bytes.
        characteristic.value = bytes
        val writeKey = getWriteKey(bytes)
        // A Handler is made for every write so cancelTimeoutTimer can treat all writes the same
        // way; only writes tracked with response post a timer on it.
        val timeoutHandler = Handler(Looper.getMainLooper())
        if (useWithResponse) {
            // Fires on the main looper and takes bleMutex. It fails the caller with
            // CHARACTERISTIC_WRITE_TIMEOUT but leaves writeInProgress and the queue for the next
            // write callback to move on.
            timeoutHandler.postDelayed({
                bleMutex.withLock {
                    Logger.debug("ℹ️  Sending command timeout")
                    characteristicWriteCallbacks[writeKey]?.doWithIfValidAndClear {
                        Logger.debug("Calling onError")
                        it.onError(SystemBluetoothEngineError.CHARACTERISTIC_WRITE_TIMEOUT)
                    }
                    commandTimeouts.remove(writeKey)
                }
            }, timeoutMS.toLong())
        }
        // awaitsReply is false for raw bytes, since only a protocol packet's sequence can come
        // back in a notification.
        commandTimeouts[writeKey] = Command(
            timeout = timeoutHandler,
            waitForResponse = useWithResponse,
            awaitsReply = waitForResponse && isProtocolPacket(bytes)
        )
        // The wrapper cancels the timer before it forwards, so every path that settles through it
        // also drops the timer and the commandTimeouts entry.
        characteristicWriteCallbacks[writeKey] = SynchronizedValue<ResultCallbacks>().apply {
            set(object : ResultCallbacks() {
                override fun onSuccess() {
                    Logger.debug("onSuccess ${Utils.bytesToPrettyHex(bytes)}")
                    cancelTimeoutTimer(writeKey)
                    callbacks.onSuccess()
                }
                override fun onError(error: ErrorPair) {
                    cancelTimeoutTimer(writeKey)
                    Logger.debug("Sending command failed ${error.message}")
                    callbacks.onError(error)
                }
            })
        }
        Logger.debug("SystemBluetoothDevice::sendWrite(${characteristic.uuid}, ${Utils.bytesToPrettyHex(bytes)})")
        // If the stack refuses to queue the write, the caller gets CHARACTERISTIC_WRITE_INIT_FAIL
        // at once and the pending timer is dropped. No write callback follows a refused write, so
        // a failed one is fed in by hand, with this write's key first in line, to give back the
        // window slot or the lane it took and to send the next queued request.
        bleMutex.withLock {
            writeKeysInFlight.addLast(writeKey)
            if (!gatt!!.writeCharacteristic(characteristic)) {
                characteristicWriteCallbacks[writeKey]?.doWithIfValidAndClear {
                    it.onError(SystemBluetoothEngineError.CHARACTERISTIC_WRITE_INIT_FAIL)
                }
                writeKeysInFlight.addFirst(writeKeysInFlight.removeLast())
                bluetoothDeviceCallbacks.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_FAILURE)
                cancelTimeoutTimer(writeKey)
            }
        }
    }

    /**
     * Entry point for single writes. The connection and property checks run without the lock, then
     * the write takes one of the two lanes.
     */
    fun writeToCharacteristic(
        characteristic: BluetoothGattCharacteristic,
        bytes: ByteArray,
        timeoutMS: ULong,
        waitForResponse: Boolean,
        callbacks: ResultCallbacks
    ) {
        if (!isConnected()) {
            callbacks.onError(SystemBluetoothEngineError.DEVICE_NOT_CONNECTED)
            return
        }
        if (!isCharacteristicWritable(characteristic)) {
            callbacks.onError(SystemBluetoothEngineError.CHARACTERISTIC_NOT_WRITABLE)
            return
        }

        bleMutex.withLock {
            // waitForResponse false on a characteristic with the no-response property takes the
            // windowed lane; everything else takes the one-at-a-time lane.
            val canNoRsp =
                !waitForResponse && supportsWriteNoResponse(characteristic)

            if (canNoRsp) {
                // For example, with a window of 10 the first ten such writes go out at once, and
                // the eleventh waits in writeRequests until a write callback frees a slot.
                if (inFlightNoRsp < maxInFlightNoRsp) {
                    inFlightNoRsp++
                    sendWrite(characteristic, bytes, timeoutMS, waitForResponse, callbacks)
                } else {
                    Logger.debug("ℹ️  No-RSP window full ($inFlightNoRsp/$MAX_IN_FLIGHT_NO_RSP), queueing request (${bytes.size} B)")
                    writeRequests.add(
                        WriteRequest(
                            bytes,
                            characteristic,
                            timeoutMS,
                            waitForResponse,
                            callbacks
                        )
                    )
                }
                return
            }

            // Only one write of this lane is out at a time; later ones wait until
            // onCharacteristicWrite sends them.
            if (writeInProgress) {
                Logger.debug("ℹ️  Write in progress, queueing request (${bytes.size} B)")
                writeRequests.add(
                    WriteRequest(
                        bytes,
                        characteristic,
                        timeoutMS,
                        waitForResponse,
                        callbacks
                    )
                )
            } else {
                writeInProgress = true
                sendWrite(characteristic, bytes, timeoutMS, waitForResponse, callbacks)
            }
        }
    }

    /**
     * Second half of subscribing: writes the subscription descriptor with the notification value,
     * or with the indication value when the characteristic only indicates. Notify wins when both
     * are set. The result arrives in onDescriptorWrite.
     */
    private fun performDescWriteCall(
        characteristic: BluetoothGattCharacteristic,
        callbacks: ResultCallbacks
    ) {
        Logger.trace("SystemBluetoothDevice::performDescWriteCall(${characteristic.uuid})")
        if (!isConnected()) {
            callbacks.onError(SystemBluetoothEngineError.DEVICE_NOT_CONNECTED)
            return
        }
        descriptorWriteCallbacks.set(callbacks)
        val subscriptionDescriptors = characteristic.getDescriptor(SUBSCRIPTION_DESCRIPTOR_UUID)
        when {
            // A characteristic that neither notifies nor indicates fails at once with
            // CHARACTERISTIC_DOES_NOT_NOTIFY.
            isCharacteristicNotifiable(characteristic) ->
                subscriptionDescriptors.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            isCharacteristicIndicateable(characteristic) ->
                subscriptionDescriptors.value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            else -> {
                descriptorWriteCallbacks.doWithIfValidAndClear {
                    Logger.critical("Error: Descriptor write call called for not notifiable characteristics")
                    it.onError(SystemBluetoothEngineError.CHARACTERISTIC_DOES_NOT_NOTIFY)
                }
                return
            }
        }
        // If the stack refuses the descriptor write, local notification is switched off and the
        // callbacks fail at once, since no onDescriptorWrite will follow.
        if(!gatt!!.writeDescriptor(subscriptionDescriptors)) {
            gatt!!.setCharacteristicNotification(characteristic, false)
            descriptorWriteCallbacks.doWithIfValidAndClear { callbacksValue ->
                callbacksValue.onError(SystemBluetoothEngineError.CHARACTERISTIC_SUBSCRIBE_DESCRIPTOR_WRITE_INIT_FAILED)
            }
        }
    }

    /**
     * Local half of subscribing: routes this characteristic's updates to the GATT callback. When
     * not connected it returns without error, and performDescWriteCall then reports
     * DEVICE_NOT_CONNECTED.
     */
    @Throws(SystemBLEEngineException::class)
    private fun performSubCall(characteristic: BluetoothGattCharacteristic) {
        Logger.trace("SystemBluetoothDevice::performSubCall(${characteristic.uuid})")
        if (!isConnected()) {
            return
        }
        when {
            isCharacteristicNotifiable(characteristic) ||
                isCharacteristicIndicateable(characteristic) -> {
                if (!gatt!!.setCharacteristicNotification(characteristic, true)) {
                    throw SystemBLEEngineException(SystemBluetoothEngineError.CHARACTERISTIC_SUBSCRIBE_FAILED)
                }
            }
            else -> {
                throw SystemBLEEngineException(SystemBluetoothEngineError.CHARACTERISTIC_DOES_NOT_NOTIFY)
            }
        }
    }

    /**
     * Any descriptor failure turns local notification back off before the caller hears of it.
     */
    fun subscribeForNotifications(
        characteristic: BluetoothGattCharacteristic,
        callbacks: ResultCallbacks
    ) {
        Logger.trace("SystemBluetoothDevice::subscribeForNotifications(${characteristic.uuid})")
        try {
            performSubCall(characteristic)
        } catch (e : SystemBLEEngineException) {
            callbacks.onError(e.error)
            return
        }

        performDescWriteCall(characteristic, object : ResultCallbacks() {
            override fun onSuccess() {
                callbacks.onSuccess()
            }

            override fun onError(error: ErrorPair) {
                gatt!!.setCharacteristicNotification(characteristic, false)
                callbacks.onError(error)
            }
        })
    }

    /**
     * Only stops local routing; the descriptor on the device is not written, and the call waits
     * for no event. Throws for a characteristic that neither notifies nor indicates.
     */
    fun unsubscribeForNotifications(characteristic: BluetoothGattCharacteristic) {
        Logger.trace("SystemBluetoothDevice::unsubscribeForNotifications(${characteristic.uuid})")
        when {
            isCharacteristicNotifiable(characteristic) ||
                isCharacteristicIndicateable(characteristic) -> {
                gatt!!.setCharacteristicNotification(characteristic, false)
            }
            else -> {
                throw SystemBLEEngineException(SystemBluetoothEngineError.CHARACTERISTIC_UNSUBSCRIBE_FAILED)
            }
        }
    }

    /**
     * Asks BluetoothManager for the GATT profile state of this device instead of keeping its own
     * state.
     */
    private fun isConnected(): Boolean {
        Logger.trace("SystemBluetoothDevice::isConnected()")
        val state = bluetoothManager.getConnectionState(this.device, BluetoothProfile.GATT)
        return state == BluetoothProfile.STATE_CONNECTED
    }

    /**
     * Connected and connecting both count, which decides whether disconnect waits for an event or
     * fakes one.
     */
    private fun isDisconnectable(): Boolean {
        Logger.trace("SystemBluetoothDevice::isDisconnectable()")
        val state = bluetoothManager.getConnectionState(this.device, BluetoothProfile.GATT)
        val stateString = when (state) {
            BluetoothProfile.STATE_DISCONNECTED -> "STATE_DISCONNECTED"
            BluetoothProfile.STATE_CONNECTING -> "STATE_CONNECTING"
            BluetoothProfile.STATE_CONNECTED -> "STATE_CONNECTED"
            BluetoothProfile.STATE_DISCONNECTING -> "STATE_DISCONNECTING"
            else -> "UNKNOWN"
        }
        Logger.debug("⚠️  Device State: $stateString ($state)")
        return state == BluetoothProfile.STATE_CONNECTED || state == BluetoothProfile.STATE_CONNECTING
    }

    /**
     * The address reported to the emitter: the virtual MAC address when one was given, otherwise
     * the real one.
     */
    val emittedAddress: String
        get() = virtualMacAddress ?: device.address

    /**
     * Frame check: at least 8 bytes, byte 0 equal to 0xFF, byte 1 equal to 0x01 or 0x02, and the
     * 16-bit length at offset 2 equal to the number of bytes after the first 8. For example, a
     * 12-byte array whose length field reads 4 passes; if it reads 5, the check fails.
     */
    private fun isProtocolPacket(data: ByteArray): Boolean {
        if (data.size < 8) return false
        if (data[0] != 0xFF.toByte()) return false
        if (data[1] != 0x01.toByte() && data[1] != 0x02.toByte()) return false
        val dataSize = Utils.readUShortFromBytes(data, 2).toInt()
        return dataSize == data.size - 8
    }

    /**
     * Protocol packets are keyed by the 16-bit value at offset 6, so a reply carrying the same
     * value matches its request. Other bytes are keyed by their full hex, so two pending writes of
     * identical raw bytes share one key.
     */
    private fun getWriteKey(data: ByteArray): String {
        return if (isProtocolPacket(data)) {
            val sequence = Utils.readUShortFromBytes(data, 6)
            "seq:$sequence"
        } else {
            "raw:${Utils.bytesToHex(data)}"
        }
    }

    /**
     * Removes the Handler's pending messages and the Command. Unknown keys return early, so
     * repeated calls do nothing more.
     */
    private fun cancelTimeoutTimer(writeKey: String) {
        if (!commandTimeouts.containsKey(writeKey)) return
        Logger.debug("Cancel timeout for id: $writeKey")
        commandTimeouts[writeKey]?.timeout?.removeCallbacksAndMessages(null)
        commandTimeouts.remove(writeKey)
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, as
     * when connect never ran or close runs twice; that exception is ignored.
     */
    fun close() {
        try {
            appContext.unregisterReceiver(bondStateReceiver)
        } catch (_: IllegalArgumentException) { }
        gatt?.close()
    }

    private fun getBondStateName(state: Int): String {
        return when (state) {
            BluetoothDevice.BOND_NONE       -> "BOND_NONE"
            BluetoothDevice.BOND_BONDING    -> "BOND_BONDING"
            BluetoothDevice.BOND_BONDED     -> "BOND_BONDED"
            else                            -> "UNKNOWN"
        }
    }

    /**
     * Names the common GATT statuses for logs; any other status shows its number.
     */
    private fun gattStatusToString(status: Int): String = when (status) {
        BluetoothGatt.GATT_SUCCESS -> "GATT_SUCCESS"
        BluetoothGatt.GATT_FAILURE -> "GATT_FAILURE"
        BluetoothGatt.GATT_READ_NOT_PERMITTED -> "GATT_READ_NOT_PERMITTED"
        BluetoothGatt.GATT_WRITE_NOT_PERMITTED -> "GATT_WRITE_NOT_PERMITTED"
        BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH -> "GATT_INVALID_ATTRIBUTE_LENGTH"
        BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION -> "GATT_INSUFFICIENT_ENCRYPTION"
        BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION -> "GATT_INSUFFICIENT_AUTHENTICATION"
        BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED -> "GATT_REQUEST_NOT_SUPPORTED"
        BluetoothGatt.GATT_INVALID_OFFSET -> "GATT_INVALID_OFFSET"
        BluetoothGatt.GATT_CONNECTION_CONGESTED -> "GATT_CONNECTION_CONGESTED"
        else -> "UNKNOWN($status)"
    }

    /**
     * Any other value logs as UNKNOWN.
     */
    private fun phyToString(phy: Int): String = when(phy) {
        BluetoothDevice.PHY_LE_1M   -> "PHY_LE_1M"
        BluetoothDevice.PHY_LE_2M   -> "PHY_LE_2M"
        BluetoothDevice.PHY_LE_CODED-> "PHY_LE_CODED"
        else                        -> "UNKNOWN"
    }

    companion object {
        /**
         * Descriptor UUID that performDescWriteCall writes to turn notifications or indications
         * on.
         */
        val SUBSCRIPTION_DESCRIPTOR_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")
    }
}
