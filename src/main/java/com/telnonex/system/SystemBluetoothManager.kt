/*
 * Tracks Bluetooth devices through scanning, connecting and connected stages on top of the
 * platform adapter, and reports each change through the events emitter. Scans run through a lazily
 * built scanner and are stopped by a main-looper timer. A connect builds a per-device context and
 * arms an optional deadline, then chains the platform connect and service discovery before the
 * device moves from the connecting map to the connected map. All three device maps are keyed by
 * lowercased address, so every lookup lowercases its input. A broadcast receiver registered at
 * construction watches adapter state and drops both connection maps when the adapter turns off;
 * closeEverything stops the scan, disconnects every device and unregisters that receiver.
 */
package com.telnonex.system

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock
import android.util.SparseArray
import com.telnonex.Logger
import com.telnonex.ResultCallbacks
import com.telnonex.scd.ErrorPair
import java.util.concurrent.atomic.AtomicBoolean

/**
 * appContext both registers the adapter receiver and builds each device context, while
 * mtuToRequest is handed unchanged to every SystemBluetoothDevice that connect creates.
 */
open class SystemBluetoothManager(
    private val appContext: Context,
    private val bluetoothEventsEmitter: SystemBluetoothEventsEmitter,
    private val mtuToRequest: UShort?
) {
    protected fun getAppContext() = appContext
    fun getBluetoothEventsEmitter() = bluetoothEventsEmitter

    /**
     * Can be null on hardware without Bluetooth; the check methods below throw before members of
     * it are used by the public scan, connect and disconnect paths.
     */
    protected val adapter = BluetoothAdapter.getDefaultAdapter()
    /**
     * Filled only through registerDevice and emptied at the start of each scan;
     * getDiscoveredOrKnownDevice falls back to bonded devices when an address is missing here.
     */
    private val discoveredDevices: MutableMap<String, BluetoothDevice> = mutableMapOf()
    /**
     * A device lands here only once both connect and service discovery have succeeded;
     * removeFromConnected may send it back to connectingDevices if it will auto-connect.
     */
    private val connectedDevices: MutableMap<String, SystemBluetoothDevice> = mutableMapOf()
    /**
     * Holds attempts from addToConnecting until addToConnected, a disconnect, a timeout rollback
     * or clearDeviceLists removes them.
     */
    private val connectingDevices: MutableMap<String, SystemBluetoothDevice> = mutableMapOf()
    /**
     * Built on first use, so the LE scanner is read from the adapter only after startScan or
     * stopScan has confirmed the adapter exists.
     */
    private val deviceScanner: SystemDeviceScanner by lazy {
        val bluetoothLeScanner: BluetoothLeScanner = adapter.bluetoothLeScanner
        SystemDeviceScanner(appContext, bluetoothLeScanner)
    }
    /**
     * Runs on the main looper, so the scheduled stopScan fires on the main thread.
     */
    private var scanStopDelayedHandler: Handler
    /**
     * Also on the main looper; deadlines posted here carry their device context as token so each
     * can be cancelled on its own.
     */
    private var connectionTimeoutTimerHandler: Handler
    private val adapterEnableDisableBroadcastReceiver: BroadcastReceiver
    private var closing: Boolean = false

    init {
        scanStopDelayedHandler = Handler(Looper.getMainLooper())
        connectionTimeoutTimerHandler = Handler(Looper.getMainLooper())

        //Checking the adapters status at all times.
        adapterEnableDisableBroadcastReceiver = object : BroadcastReceiver() {
            // Only the two exact state and previous-state pairs below cause events; a missing
            // extra reads as Int.MIN_VALUE and matches neither, and every other transition is only
            // traced.
            override fun onReceive(context: Context?, intent: Intent?) {
                val action = intent?.action
                if (action.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
                    val state: Int? = intent?.getIntExtra(
                        "android.bluetooth.adapter.extra.STATE",
                        Int.MIN_VALUE
                    )
                    val prevState: Int? = intent?.getIntExtra(
                        "android.bluetooth.adapter.extra.PREVIOUS_STATE",
                        Int.MIN_VALUE
                    )

                    Logger.trace("SystemBluetoothManager::adapterEnableDisableBroadcastReceiver(): ${state} ${prevState}")

                    if (state != null && state == 12 && prevState != null && prevState == 11) {
                        Logger.debug("[SystemBluetoothManager] Bluetooth Adapter Enabled")
                        bluetoothEventsEmitter.onBluetoothAdapterEnabled()
                    } else if (state != null && state == 10 && prevState != null && prevState == 13) {
                        Logger.debug("[SystemBluetoothManager] Bluetooth Adapter Disabled")

                        //We lose everything if this happens
                        clearDeviceLists()
                        // The lists are cleared before the emitter is told, so listeners of
                        // onBluetoothAdapterDisabled already see no connecting or connected
                        // devices; discoveredDevices is kept.
                        bluetoothEventsEmitter.onBluetoothAdapterDisabled()
                    }
                }
            }
        }

        // Registered once per instance and unregistered only by closeEverything, so the receiver
        // stays live until then.
        appContext.registerReceiver(
            adapterEnableDisableBroadcastReceiver,
            IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED")
        )
    }

    protected fun registerDevice(device: BluetoothDevice) {
        // Stored under the lowercased address so that getDiscoveredOrKnownDevice finds it whatever
        // case the caller uses.
        discoveredDevices[device.address.lowercase()] = device
    }

    private fun checkIfDeviceHasBluetoothAdapter() {
        if (adapter == null) {
            throw SystemBLEEngineException(SystemBluetoothEngineError.NO_BLUETOOTH_ADAPTER)
        }
    }

    /**
     * Throws NO_BLUETOOTH_ADAPTER first when there is no adapter, otherwise BLUETOOTH_TURNED_OFF
     * when the adapter is off.
     */
    protected fun checkIfBluetoothAdapterIsEnabled() {

        checkIfDeviceHasBluetoothAdapter()
        if (!adapter.isEnabled) {
            throw SystemBLEEngineException(SystemBluetoothEngineError.BLUETOOTH_TURNED_OFF)
        }
    }

    /**
     * Unlike the check above, an off adapter returns false instead of throwing; only a missing
     * adapter throws.
     */
    fun isBluetoothEnabled(): Boolean {
        checkIfDeviceHasBluetoothAdapter()
        return adapter.isEnabled
    }

    /**
     * @param timeoutMS  Scan time in milliseconds
     */
    fun startScan(
        onDeviceFoundCallback: (
            fullPowerId: String, //Non null  (when its not partial) //If partial check for the UUID bytes.
            deviceDescription: BluetoothDevice,
            partial: Boolean,
            parcelUuids: Collection<ParcelUuid>?,
            manufacturerData: SparseArray<ByteArray>?
        ) -> Unit,
        timeoutMS: ULong
    ) {
        // Clearing before the checks means a scan that then throws still leaves the discovered
        // list empty.
        discoveredDevices.clear()

        checkIfDeviceHasBluetoothAdapter()
        checkIfBluetoothAdapterIsEnabled()
        deviceScanner.startScan(onDeviceFoundCallback)
        bluetoothEventsEmitter.onScanStarted()
        deviceScanner.sendAllConnectedDevicesAsDiscovered()
        // Any pending stop from an earlier scan is cancelled first, so calling startScan again
        // restarts the countdown: with 10000 ms, a second call 4000 ms into the first scan moves
        // the stop from 10000 to 14000 ms after the first call.
        scanStopDelayedHandler.removeCallbacksAndMessages(null)
        scanStopDelayedHandler.postDelayed({ ->
            stopScan()
        }, timeoutMS.toLong())
    }

    fun stopScan() {
        // A missing adapter still throws here, before any cleanup; only the turned-off case is
        // caught below.
        checkIfDeviceHasBluetoothAdapter()
        try {
            checkIfBluetoothAdapterIsEnabled()
            deviceScanner.stopScan()
        } catch (e: SystemBLEEngineException) {
            Logger.debug("[SystemBluetoothManager] Bluetooth Adapter Disabled but we need to clean up anyway")
        }

        // Cancels the timer's pending stop when called directly. onScanStopped is emitted even
        // when the scanner could not be stopped because the adapter was off.
        scanStopDelayedHandler.removeCallbacksAndMessages(null)
        bluetoothEventsEmitter.onScanStopped()
    }

    /**
     * Called after each asynchronous success step. If the deadline already fired, the late
     * connection is torn down; the timer has already reported the timeout. Returns true to tell
     * the caller to stop.
     */
    private fun timeoutRollback(
        deviceContext: SystemBluetoothDevice,
        connectionTimeoutPassed: AtomicBoolean,
        onErrorCallback: (device: BluetoothDevice, errorPair: ErrorPair) -> Unit
    ) : Boolean {


        // The flag is only set by the deadline posted in connect, so with shouldReconnect true
        // this always returns false.
        if (connectionTimeoutPassed.get()) {

            deviceContext.disconnect(object : ResultCallbacks() {
                override fun onSuccess() {
                    Logger.debug("SystemBluetoothManager::timeoutRollback()::onSuccess()")
                }

                override fun onError(error: ErrorPair) {
                    Logger.debug("SystemBluetoothManager::timeoutRollback()::onError(${error})")
                }
            })
            // Removed from connecting right away rather than after the disconnect result, which is
            // only logged.
            removeFromConnecting(deviceContext.device.address)
            return true //over the timeout!
        } else {
            return false
        }
    }

    protected open fun connect(
        device: BluetoothDevice,//Already scanned or in the bonded state.
        deviceVirtualAddress: String?,
        timeoutMS: ULong,
        shouldReconnect: Boolean,
        onSuccessCallback: (systemBluetoothDevice: SystemBluetoothDevice) -> Unit,
        onErrorCallback: (device: BluetoothDevice, errorPair: ErrorPair) -> Unit,
        connectionCallbacks: SystemConnectionCallbacks
    ) {
        Logger.trace("SystemBluetoothManager::connect(BluetoothDevice) - ${deviceVirtualAddress}")
        checkIfDeviceHasBluetoothAdapter()
        checkIfBluetoothAdapterIsEnabled()
        val actualTimeoutMS: ULong;
        // Longer timeouts are capped: a request of 45000 ms becomes 30000 ms with a critical log,
        // while 20000 ms is used as is.
        if (timeoutMS > ANDROID_CONNECT_TIMEOUT_MS) {
            Logger.critical(
                "connect() function does not accept 'timeoutMS' greater than $ANDROID_CONNECT_TIMEOUT_MS. Parameter was reduced to it."
            )
            actualTimeoutMS = ANDROID_CONNECT_TIMEOUT_MS
        } else {
            actualTimeoutMS = timeoutMS
        }

        // A new context is built for every call; if the address is already connecting,
        // addToConnecting replaces that entry with this one.
        val deviceContext = SystemBluetoothDevice(
            appContext, appContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager,
            device, deviceVirtualAddress, bluetoothEventsEmitter,
            mtuToRequest, shouldReconnect,
            { }
        )
        // Added before the platform connect starts, so hasConnecting and isConnectionInProgress
        // report the attempt from this point on.
        addToConnecting(deviceContext)

        // Each attempt has its own flag, and its deadline is posted with its device context as the
        // token, so one attempt's timer is armed and cancelled without touching another's. With
        // shouldReconnect true no deadline is armed.
        val connectionTimeoutPassed = AtomicBoolean(false)
        if (shouldReconnect == false) {
            /*If the timeout has come then we wont accept connect
            * and we will disconnect or be disconnected as soon as the connect goes through*/

            connectionTimeoutTimerHandler.postAtTime({
                // The flag is set before the error callback so any success step arriving later
                // rolls back through timeoutRollback; the timer itself does not remove the
                // connecting entry.
                connectionTimeoutPassed.set(true)
                Logger.debug("Connection timeout.")
                onErrorCallback.invoke(
                    deviceContext.device,
                    ErrorPair(SystemBluetoothEngineError.CONNECTION_ESTABLISHING_TIMEOUT)
                )
            }, deviceContext, SystemClock.uptimeMillis() + actualTimeoutMS.toLong())
        }

        deviceContext.connect(object : ResultCallbacks() {
            override fun onSuccess() {

                // The deadline stays armed after this first success step, so it covers both the
                // link coming up and service discovery.
                if(timeoutRollback(deviceContext, connectionTimeoutPassed, onErrorCallback)) return

                discoverServicesForDevice(
                    deviceContext,
                    connectionTimeoutPassed,
                    onSuccessCallback,
                    onErrorCallback,
                    connectionCallbacks
                )
            }

            override fun onError(error: ErrorPair) {
                // Cancels only this attempt's deadline before reporting; the connecting entry is
                // left in place.
                connectionTimeoutTimerHandler.removeCallbacksAndMessages(deviceContext)
                onErrorCallback.invoke(deviceContext.device, error)
            }
        })
    }

    /**
     * Looks in the discovered map first, then walks the bonded devices comparing addresses
     * case-insensitively; throws DEVICE_NOT_DISCOVERED when neither has it, so bonded devices are
     * found even when no scan has run.
     */
    fun getDiscoveredOrKnownDevice(deviceId: String): BluetoothDevice {
        Logger.trace("SystemBluetoothManager::getDiscoveredOrKnownDevice - ${deviceId}")
        var device = discoveredDevices[deviceId.lowercase()]
        val manager = appContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        if (device == null) { // search in known even though not discovered
            for (blDevice in manager.getAdapter().getBondedDevices()) {
                if (deviceId.equals(blDevice.getAddress(), ignoreCase = true)) {
                    device = blDevice
                    break
                }
            }
        }
        if (device == null) {
            throw SystemBLEEngineException(SystemBluetoothEngineError.DEVICE_NOT_DISCOVERED)
        }
        return device
    }

    private fun discoverServicesForDevice(
        deviceContext: SystemBluetoothDevice,
        connectionTimeoutPassed: AtomicBoolean,
        onSuccessCallback: (systemBluetoothDevice: SystemBluetoothDevice) -> Unit,
        onErrorCallback: (device: BluetoothDevice, errorPair: ErrorPair) -> Unit,
        callbacks: SystemConnectionCallbacks
    ) {
        Logger.trace("SystemBluetoothManager::discoverServicesForDevice - connect")


        deviceContext.discoverServicesForDevice(object : ResultCallbacks() {
            override fun onSuccess() {

                // The deadline is cancelled only after this check passes, so a timeout that has
                // already fired still wins over a late discovery.
                if(timeoutRollback(deviceContext, connectionTimeoutPassed, onErrorCallback)) return


                connectionTimeoutTimerHandler.removeCallbacksAndMessages(deviceContext)
                // Moving to connected also removes the connecting entry for the same address.
                addToConnected(deviceContext)
                deviceContext.onDisconnect = callbacks::onDisconnected
                deviceContext.onConnectionCancelled = callbacks::onConnectionCancelled
                // Assigned after the first success, so any later onConnected from this context
                // reaches the callbacks as a reconnection.
                deviceContext.onConnected = { device, gatt ->
                    callbacks.onReconnected(deviceContext, gatt)
                }
                onSuccessCallback(deviceContext)
            }

            override fun onError(error: ErrorPair) {
                connectionTimeoutTimerHandler.removeCallbacksAndMessages(deviceContext)
                onErrorCallback.invoke(deviceContext.device, error)
            }
        })
    }

    /**
     * Looks in connecting first and removes the entry there; a device found only in connected
     * stays in that map, since this just calls its disconnect. Reports DEVICE_NOT_CONNECTED when
     * the id is in neither map.
     */
    open fun disconnect(deviceId: String, callbacks: ResultCallbacks) {
        Logger.trace("SystemBluetoothManager::disconnect(String) - ${deviceId}")
        checkIfDeviceHasBluetoothAdapter()
        checkIfBluetoothAdapterIsEnabled()
        var device = removeFromConnecting(deviceId)
        if (device == null) {
            Logger.debug("connecting device was null")
            device = getFromConnected(
                deviceId
            )
            if (device == null) {
                Logger.debug("connected device was null")
                callbacks.onError(SystemBluetoothEngineError.DEVICE_NOT_CONNECTED)
                return
            }
        }
        Logger.debug("device was not null")
        device.disconnect(callbacks)
    }

    protected open fun disconnect(device: SystemBluetoothDevice, callbacks: ResultCallbacks) {
        Logger.trace("SystemBluetoothManager::disconnect(SystemBluetoothDevice) - ${device.device.address}")
        checkIfDeviceHasBluetoothAdapter()
        checkIfBluetoothAdapterIsEnabled()
        // Passes the raw address; removeFromConnecting lowercases it.
        removeFromConnecting(device.device.address)
        device.disconnect(callbacks)
    }

    protected open fun addToConnected(device: SystemBluetoothDevice) {
        Logger.trace("SystemBluetoothManager::addToConnected ${device.device.address}")
        // Both calls use the lowercased address, so the entry added by addToConnecting for the
        // same device is the one dropped.
        removeFromConnecting(device.device.address.lowercase())
        connectedDevices.put(device.device.address.lowercase(), device)
    }

    protected fun hasConnected(deviceId: String): Boolean =
        connectedDevices.containsKey(deviceId.lowercase())

    private fun getFromConnected(deviceId: String): SystemBluetoothDevice? {
        Logger.trace("SystemBluetoothManager::getFromConnecting ${deviceId}")
        return connectedDevices.get(deviceId.lowercase())
    }

    /**
     * A removed device that will auto-connect goes back into connectingDevices, which emits
     * onDeviceConnectionInProgress again; the removed entry is returned either way, or null if
     * there was none.
     */
    protected open fun removeFromConnected(deviceId: String): SystemBluetoothDevice? {
        Logger.trace("SystemBluetoothManager::removeFromConnected ${deviceId}")
        val device = connectedDevices.remove(deviceId.lowercase())
        if (device != null && device.willAutoConnect()) {
            addToConnecting(device)
        }
        return device
    }

    /**
     * True while the id is in either map, so a device that has finished connecting also counts.
     */
    protected fun isConnectionInProgress(deviceId: String): Boolean =
        hasConnecting(deviceId) || hasConnected(deviceId)

    private fun addToConnecting(device: SystemBluetoothDevice) {
        Logger.trace("SystemBluetoothManager::addToConnecting ${device.device.address}")
        // The name may be null, in which case an empty string is emitted alongside the context's
        // emitted address.
        val deviceFullPowerId = device.device.name
        bluetoothEventsEmitter
            .onDeviceConnectionInProgress(
                deviceFullPowerId ?: "",
                device.emittedAddress
            )
        connectingDevices.put(device.device.address.lowercase(), device)
    }

    protected fun hasConnecting(deviceId: String): Boolean =
        connectingDevices.containsKey(deviceId.lowercase())

    private fun removeFromConnecting(deviceId: String): SystemBluetoothDevice? {
        Logger.trace("SystemBluetoothManager::removeFromConnecting ${deviceId}")
        return connectingDevices.remove(deviceId.lowercase())
    }

    private fun disconnectAllDevices() {
        Logger.trace("SystemBluetoothManager::disconnectAllDevices")
        // disconnect() removes entries from connectingDevices, so iterate over a copy
        for (key in connectingDevices.keys.toList()) {
            disconnect(key, object : ResultCallbacks() {
                override fun onError(error: ErrorPair) {
                    Logger.critical("SystemBluetoothManager::disconnectAllDevices() Connecting device ${key} failed to disconnect")
                }

                override fun onSuccess() {
                    Logger.debug("SystemBluetoothManager::disconnectAllDevices() Connecting device ${key} disconnected successfully")

                }
            })
        }
        // disconnect(String) itself removes only connecting entries, so this loop walks the
        // connected keys directly.
        for (key in connectedDevices.keys) {
            disconnect(key, object : ResultCallbacks() {
                override fun onError(error: ErrorPair) {
                    Logger.critical("SystemBluetoothManager::disconnectAllDevices() Device ${key} failed to disconnect")
                }

                override fun onSuccess() {
                    Logger.debug("SystemBluetoothManager::disconnectAllDevices() Device ${key} disconnected successfully")

                }
            })
        }
    }

    /**
     * Drops entries without disconnecting them; discoveredDevices is untouched.
     */
    protected open fun clearDeviceLists() {
        connectingDevices.clear()
        connectedDevices.clear()
    }

    open fun closeEverything() {
        Logger.trace("SystemBluetoothManager::closeEverything")
        closing = true
        stopScan()
        disconnectAllDevices()

        // Unregistered last, so an adapter-off broadcast arriving during the disconnects above
        // still clears the lists.
        appContext.unregisterReceiver(adapterEnableDisableBroadcastReceiver)
    }

    companion object {
        /**
         * Upper bound, in milliseconds, that connect applies to its timeout.
         */
        val ANDROID_CONNECT_TIMEOUT_MS = 30000.toULong()
    }
}
