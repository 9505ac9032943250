/*
 * Manages Bluetooth LE connections to SCD devices and routes engine calls to them. It keeps three
 * pieces of state: a registry of active EngineDevice instances keyed by lowercased address, a map
 * of devices seen in DFU mode keyed by uppercased display address, and a set of ids with a
 * firmware update running. A normal connect runs in a fixed order: base connect, then creation of
 * a typed device with its notification subscription, then a get-time command, then a firmware
 * availability check, and only then success and the connected event. Scan results are sorted into
 * normal or DFU devices, and a DFU device is connected through a recovery firmware update instead.
 * Commands, file transfers and firmware updates all look their device up in the active registry
 * first.
 */
package com.telnonex.scd

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.os.ParcelUuid
import android.util.SparseArray
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.facebook.react.bridge.WritableNativeMap
import com.telnonex.CommandSendCallbacks
import com.telnonex.Logger
import com.telnonex.ResultCallbacks
import com.telnonex.ResultCallbacksBase
import com.telnonex.ResultPayloadCallbacks
import com.telnonex.react.CommandMap
import com.telnonex.react.ReactEngineEventsEmitter
import com.telnonex.scd.protocol.OdmCode
import com.telnonex.scd.protocol.OutgoingPacket
import com.telnonex.scd.protocol.types.DeviceInfo
import com.telnonex.scd.protocol.types.DeviceInfoP2
import com.telnonex.scd.suota.FirmwareUpdateCallbacks
import com.telnonex.scd.suota.DeviceReconnector
import com.telnonex.scd.suota.flex.FlexDeviceScanner
import com.telnonex.scd.suota.flex.FlexFirmwareUpdater
import com.telnonex.scd.suota.flex.FlexFirmwareWorker
import com.telnonex.scd.suota.flex.FlexUpdateContext
import com.telnonex.scd.suota.rosti.RostiFirmwareUpdater
import com.telnonex.scd.telemetry.TelemetryManager
import com.telnonex.system.SystemBLEEngineException
import com.telnonex.system.SystemBluetoothDevice
import com.telnonex.system.SystemBluetoothEngineError
import com.telnonex.system.SystemBluetoothEventsEmitter
import com.telnonex.system.SystemBluetoothManager
import com.telnonex.system.SystemConnectionCallbacks
import com.telnonex.utils.CommandMapCreator
import com.telnonex.utils.Utils

// Handles bluetooth connections to SCD devices. Acts as the intermediary between the
// engine and the underlying EngineDevice/Bluetooth services.
class EngineBluetoothManager(private val reactAppContext: Context,
                             bluetoothEventsEmitter: SystemBluetoothEventsEmitter,
                             private val engineEventsEmitter: ReactEngineEventsEmitter,
                             private val telemetryManager: TelemetryManager,
                             private val commandMapCreator: CommandMapCreator,
                             private val updateService : FirmwareUpdateService):
    SystemBluetoothManager(reactAppContext, bluetoothEventsEmitter, 512.toUShort())
{
    /**
     * Keys are always uppercased by the add, get and remove helpers below, so lookups ignore the
     * caller's case. startScan empties the map on every scan, so a DFU device must be discovered
     * again before dfuConnect or checkedConnect can see it.
     */
    private val dfuDiscoveredDevices: MutableMap<String, String> = mutableMapOf()   // KEY: Displayed Macaddress of device in dfu mode , VALUE: Real macaddress that is needed to connect
    /**
     * Keys are lowercased addresses. An entry appears only after notification subscription
     * succeeds, or when flexDFUConnect connects. Every command path reads from here, and
     * getConnectedEngineDevice throws when an address is missing.
     */
    private val activeDevices: MutableMap<String, EngineDevice> = mutableMapOf()
    /**
     * Holds sanitized device ids. startFirmwareUpdate adds an id after it starts an updater and
     * refuses a second start for that id. The success or error callback removes the id again.
     */
    private val firmwareUpdatesInProgress: MutableSet<String> = mutableSetOf()

    /**
     * Collaborators reach the constructor dependencies through these getters. The firmware
     * updaters, DeviceReconnector and the update service all receive this manager itself.
     */
    fun getReactAppContext()           : Context                   { return this.reactAppContext }
    fun getEngineEventsEmitter()       : ReactEngineEventsEmitter  { return this.engineEventsEmitter }
    fun getTelemetryManager()          : TelemetryManager          { return this.telemetryManager }
    fun getCommandMapCreator()         : CommandMapCreator         { return this.commandMapCreator }
    fun getUpdateService()             : FirmwareUpdateService     { return this.updateService }


    // -------------------------------------------------------------------------------
    // DEVICE METHODS
    // -------------------------------------------------------------------------------

    // Establishes a connection to the device and subscribes to notifications based on the
    // device type.
    // onSuccess: You've successfully connected to the device, subscribed to notifications, and
    // are ready to send and receive messages.
    // onError: You failed to connect to the device and something went wrong.
    fun notCheckedConnect(device: BluetoothDevice,
                          timeoutMS: ULong,
                          shouldReconnect: Boolean,
                          processCallbacks: ResultCallbacks
    ) {
        // processCallbacks.onSuccess is reached only at the end of the chain: connect, create and
        // subscribe, get time, check firmware. Failures of the get-time and firmware-check steps
        // are only logged and the chain goes on, so they never fail a connect. A subscription
        // failure first disconnects through rollbackDisconnection and then reports the error.
        Logger.trace("EngineBluetoothManager::notCheckedConnect()")

        // Runs once the base link is up. No engine device is active yet, so sendCommand cannot
        // reach this address until createDeviceAndSubscribeToNotifications registers one.
        fun onSuccessCallback(systemDevice: SystemBluetoothDevice) {
            Logger.trace("EngineBluetoothManager::notCheckedConnect() - onSuccessCallback")
            createDeviceAndSubscribeToNotifications(
                systemDevice,
                onSuccessCallback = { device ->


                    fun onSuccessChecked() {
                        Logger.trace("Successfully checked firmware availability at connect()")
                        // The caller is told first, and the JS connected event and the log flush
                        // timer follow. getConnectedEngineDevice throws here if the device has
                        // been dropped from the registry in the meantime.
                        processCallbacks.onSuccess()

                        // Emit the connection event to JS
                        Logger.debug("Reporting a connection of ${device.name} identified by ${SystemBluetoothEventsEmitter.getDeviceId(device.address)}")
                        getBluetoothEventsEmitter().onDeviceConnected(device.name, device.address)

                        // Elapsed time since connectStartTime is shown in seconds with two
                        // decimals. For example, 3450 ms prints as 3.45 s.
                        Logger.debug("✅  Device Ready for Use. ⏱️  Total Connection Time: ${String.format("%.2f", (System.currentTimeMillis() - systemDevice.connectStartTime) / 1000.0)} s")

                        Logger.debug("[TLF] schedule log flush after connection")
                        getConnectedEngineDevice(device.address).startLogFlushTimer()
                    }


                    fun doAfterSuccessHF() {

                        // Both outcomes end in onSuccessChecked, so the availability result is
                        // ignored here. The check itself emits onFirmwareUpdateAvailable and flags
                        // the device when an update exists.
                        checkFirmwareUpdateAvailability(
                            device.address,
                            object: ResultPayloadCallbacks<Boolean>() {
                                override fun onSuccess(firmwareUpdateAvailable: Boolean) {
                                    onSuccessChecked()

                                }

                                override fun onError(error: ErrorPair) {
                                    // Do not propagate error to JS here, only log the problem.
                                    Logger.debug("Failed to check firmware availability at connect(). Error: $error")
                                    onSuccessChecked()
                                }
                            }
                        )
                    }


                    fun doAfterSuccessGetTime() {
                        // The get-time request is the first command sent over the new
                        // subscription. It runs with its own fixed timeout and does not use the
                        // caller's timeoutMS.
                        Logger.trace("Successfully got time at connect()")
                        doAfterSuccessHF()
                    }


                    fun doAfterErrorGetTime(error: ErrorPair) {
                        // Do not propagate error to JS here, because it's not expected for this one.
                        Logger.debug("Failed to get time at connect(). Error: $error")
                        doAfterSuccessHF()
                    }


                    getDeviceTime(
                        device.address,
                        object: ResultCallbacks() {
                            override fun onSuccess() {
                                doAfterSuccessGetTime()

                            }

                            override fun onError(error: ErrorPair) {
                                doAfterErrorGetTime(error)

                            }
                        }
                    )


                },
                onErrorCallback = { device, error ->
                    rollbackDisconnection(device.address, device.name)
                    processCallbacks.onError(error)
                }
            )
        }

        // Handles a failed base connect. It reports the error and emits onConnectionAttemptFailed.
        // No rollback happens, unlike the subscription-failure path, because no device was
        // created.
        fun onErrorCallback(errorCallbackDevice: BluetoothDevice, error: ErrorPair) {
            Logger.trace("EngineBluetoothManager::notCheckedConnect() - onErrorCallback")
            processCallbacks.onError(error)
            getBluetoothEventsEmitter().onConnectionAttemptFailed(errorCallbackDevice.name, errorCallbackDevice.address)

        }



        // These SystemConnectionCallbacks outlive the first result. onReconnected rebuilds the
        // engine device after an automatic reconnect, and the other two handlers drop the registry
        // entries.
        super.connect(device, null, timeoutMS, shouldReconnect, ::onSuccessCallback, ::onErrorCallback, object : SystemConnectionCallbacks() {
            override fun onReconnected(device: SystemBluetoothDevice, gatt: BluetoothGatt) {
                Logger.trace("EngineBluetoothManager::notCheckedConnect() - onReconnected")

                // The link was restored by the base class, so a new typed device is created and
                // subscribed. The same chain as the first connect then runs, which means
                // processCallbacks can receive onSuccess again on every reconnect.
                fun onSuccessCreateDevice(createdDevice: BluetoothDevice) {
                    // addToConnected hands the system device back to the base class's connected
                    // list before the follow-up commands run.
                    addToConnected(device)
                    Logger.debug("Successfully reconnected and recreated device")

                    fun onSuccessChecked() {
                        Logger.trace("Successfully checked firmware availability at reconnect()")
                        processCallbacks.onSuccess()
                        getBluetoothEventsEmitter().onDeviceConnected(device.device.name, device.device.address)
                        getConnectedEngineDevice(device.device.address).startLogFlushTimer()
                    }


                    fun doAfterSuccessHF() {

                        checkFirmwareUpdateAvailability(
                            device.device.address,
                            object: ResultPayloadCallbacks<Boolean>() {
                                override fun onSuccess(firmwareUpdateAvailable: Boolean) {
                                    onSuccessChecked()

                                }

                                override fun onError(error: ErrorPair) {
                                    // Do not propagate error to JS here, only log the problem.
                                    Logger.debug("Failed to check firmware availability at reconnect(). Error: $error")
                                    onSuccessChecked()
                                }
                            }
                        )
                    }


                    fun doAfterSuccessGetTime() {
                        Logger.debug("Successfully got time at reconnect()")
                        doAfterSuccessHF()
                    }
                    fun doAfterErrorGetTime(error: ErrorPair) {
                        // Do not propagate error to JS here, because it's not expected for this one.
                        Logger.debug("Failed to get time at reconnect(). Error: $error")
                        doAfterSuccessHF()
                    }


                    getDeviceTime(
                        device.device.address,
                        object: ResultCallbacks() {
                            override fun onSuccess() {
                                doAfterSuccessGetTime()
                            }

                            override fun onError(error: ErrorPair) {
                                doAfterErrorGetTime(error)
                            }
                        }
                    )
                }

                // A failed rebuild after reconnect is logged and the link is disconnected.
                // processCallbacks is not told about it.
                fun onErrorCreateDevice(device: BluetoothDevice, error: ErrorPair) {
                    Logger.critical("Creating device failed: $error")
                    rollbackDisconnection(device.address, device.name)
                }
                createDeviceAndSubscribeToNotifications(device, ::onSuccessCreateDevice, ::onErrorCreateDevice)
            }

            override fun onDisconnected(device: BluetoothDevice) {

                Logger.trace("EngineBluetoothManager::notCheckedConnect() - onDisconnected")

                // Clears time delta and log flush state, with NotConnected as the reason. If the
                // device never became active, as with a pending connection that was stopped, the
                // lookup throws and its error goes to processCallbacks instead.
                try {
                    val targetDevice = getConnectedEngineDevice(device.address)
                    targetDevice.clearDeviceDeltaTime()
                    targetDevice.clearLogFlushMode(EngineDevice.LogFlushCancellationReason.NotConnected)
                }
                catch (e: SystemBLEEngineException) { // device is disconnected already, we won't be able to remove it as an active device. Plus, it shouldn't exist.
                    Logger.debug("A connection was disconnected or a pending connection was stopped.")
                    processCallbacks.onError(e.error)
                }

                // Runs in both cases. removeActiveDevice unsubscribes before removing, and a
                // missing entry is a no-op that returns null.
                removeActiveDevice(device.address)
                removeFromConnected(device.address)

            }

            override fun onConnectionCancelled(device: BluetoothDevice) {
                // Occurs when a user denies a bond request.
                removeActiveDevice(device.address)
                removeFromConnected(device.address)
                // The bond denial reaches the caller as BONDING_PROCESS_ERROR after both
                // registries are cleared.
                processCallbacks.onError(SystemBluetoothEngineError.BONDING_PROCESS_ERROR)
            }
        })
    }

    fun notCheckedConnect(device: BluetoothDevice,
                          processCallbacks: ResultCallbacks
    ) {
        Logger.trace("EngineBluetoothManager::notCheckedConnect() - default timeout version")
        // Unlike the full overload, this variant checks the adapter first. It then uses the base
        // default timeout with automatic reconnect always on.
        checkIfBluetoothAdapterIsEnabled()
        notCheckedConnect(device, SystemBluetoothManager.ANDROID_CONNECT_TIMEOUT_MS, true, processCallbacks)
    }



    fun checkedConnect(deviceId: String,
                       timeoutMS : ULong,
                       connectResult: ResultCallbacks
    ) {
        // Steps in order: check the adapter, reset the telemetry retry interval, sanitize the id,
        // refuse DFU devices, short-circuit when already connected, map the id, connect.
        Logger.trace("EngineBluetoothManager::checkedConnect()")
        checkIfBluetoothAdapterIsEnabled()
        telemetryManager.resetRetryInterval()
        val cleanedDeviceId = Utils.sanitizeDeviceId(deviceId)
        val foundDevice = getDiscoveredDFUDevice(cleanedDeviceId)
        // The lookup uses the sanitized id, uppercased by getDiscoveredDFUDevice. A device last
        // seen in DFU mode is refused with NORMAL_CONNECTION_TRY_TO_DFU_MODE_DEVICE, since it must
        // go through dfuConnect.
        if (foundDevice != null) {
            Logger.debug("EngineBluetoothManager::checkedConnect - it's in dfu")

            connectResult.onError(
                EngineError.NORMAL_CONNECTION_TRY_TO_DFU_MODE_DEVICE,
                "You tried to connect to device in DFU Mode. Use updateFirmware() instead"
            )
            return
        }
        else {
            // An existing connection succeeds at once. The get-time and firmware checks are not
            // run again.
            val alreadyConnected = hasConnected(cleanedDeviceId)
                if (alreadyConnected) {
                    Logger.debug("EngineBluetoothManager::checkedConnect() hasConnected")
                    connectResult.onSuccess()
                    return
                }


                // mapDeviceId receives the id as given, not the sanitized one. The connection path
                // later reads an id back through getDeviceId(address) to choose the device type.
                SystemBluetoothEventsEmitter.mapDeviceId(deviceId)

                Logger.debug("EngineBluetoothManager::checkedConnect() - doing the connect ${cleanedDeviceId}")

                // The device object comes from the base class's discovered or known devices,
                // looked up by the sanitized id.
                notCheckedConnect(super.getDiscoveredOrKnownDevice(cleanedDeviceId), timeoutMS, true, connectResult)


        }
    }

    // Returns false if the device was not discovered in DFU mode
    fun dfuConnect(deviceId           : String,
                   timeoutMS          : ULong,
                   processCallbacks   : ResultCallbacks
    ): Boolean {
        Logger.trace("EngineBluetoothManager::dfuConnect()")
        // The raw id is uppercased and used as the display address. The value found is the real
        // address that flexDFUConnect connects to.
        val foundDevice = getDiscoveredDFUDevice(deviceId)
        if (foundDevice != null) {
            flexDFUConnect(foundDevice, timeoutMS, processCallbacks)
            return true
        }

        return false
    }

    /**
     * Connects to the real DFU address with no automatic reconnect. It registers an EngineDevice
     * built with the extra true flag and then runs the recovery update. The DFU map entry is
     * removed only after that update succeeds, so a failed recovery leaves the device listed as
     * DFU.
     */
    private fun flexDFUConnect(deviceAddress: String, timeoutMS: ULong, connectionCallbacks: ResultCallbacks) {

        Logger.trace("EngineBluetoothManager::flexDFUConnect()")
        val device      = super.getDiscoveredOrKnownDevice(deviceAddress);
        // This is the same decrement onDeviceFoundAction applied when it stored the entry, so the
        // result is the display address. That display address is passed to the base connect and
        // used in the failure event.
        val cleanedDeviceId = Utils.decrementMacAddress(deviceAddress)

        super.connect(device, cleanedDeviceId, timeoutMS = timeoutMS,
            shouldReconnect = false,
            onSuccessCallback = { device ->
                addActiveDevice(EngineDevice(device, engineEventsEmitter, telemetryManager, commandMapCreator, true))
                startDFURecoveryUpdate(deviceAddress,object: ResultCallbacks() {
                    override fun onSuccess() {
                        removeDiscoveredDFUDevice(deviceAddress)
                        connectionCallbacks.onSuccess()
                    }

                    override fun onError(error: ErrorPair) {
                        Logger.critical("DFU Mode Recovery Update failed. Error: (${error})")
                        connectionCallbacks.onError(error)
                    }
                });
            },
            { errorCallbackDevice, error ->
                connectionCallbacks.onError(error)
                // The failure event carries the display address, not the real address that was
                // dialled.
                getBluetoothEventsEmitter().onConnectionAttemptFailed(errorCallbackDevice.name, cleanedDeviceId)

            },
            object : SystemConnectionCallbacks() {
                override fun onDisconnected(device: BluetoothDevice) {
                    removeActiveDevice(device.address)
                }
                // Left empty because this connection is opened with shouldReconnect = false.
                override fun onReconnected(device: SystemBluetoothDevice, gatt: BluetoothGatt) { }
                override fun onConnectionCancelled(device: BluetoothDevice) {
                    removeActiveDevice(device.address)
                }
            })
    }


    // Called only from Flex connect.
    // It starts the firmware setup and deploy to the flex so it can enter normal mode
    private fun startDFURecoveryUpdate(deviceAddress: String, processCallbacks: ResultCallbacks) {

        // First the update service prepares the recovery image for this address, and then a Flex
        // update starts without reconnecting. startFirmwareUpdate finds the device because
        // flexDFUConnect registered it just before.
        updateService.prepareDFURecoveryFirmware(deviceAddress, object : ResultCallbacks() {
            override fun onSuccess() {
                startFirmwareUpdate(deviceAddress, OdmCode.FLEX, false, processCallbacks)
            }

            override fun onError(error: ErrorPair) {
                processCallbacks.onError(error);
            }
        });
    }

    private fun createDeviceAndSubscribeToNotifications(device: SystemBluetoothDevice,
                                                        onSuccessCallback: (BluetoothDevice) -> Unit,
                                                        onErrorCallback: (BluetoothDevice, ErrorPair) -> Unit)
    {
        // The concrete device class is picked from the type encoded in the device id. The device
        // becomes active only once its notification subscription succeeds.
        Logger.trace("EngineBluetoothManager::createDeviceAndSubscribeToNotifications(${device.device.address})")
        val deviceId = SystemBluetoothEventsEmitter.getDeviceId(device.device.address)
        val deviceType = DeviceType.fromDeviceId(deviceId)

        // The when is used as an expression and has no else branch, so it must cover every
        // DeviceType value. A new type needs a branch here.
        val targetDevice = when (deviceType) {
            DeviceType.BODY_IO -> BodyIODevice(device, engineEventsEmitter, telemetryManager, commandMapCreator)
            DeviceType.LUMISPA -> LumiSpaDevice(device, engineEventsEmitter, telemetryManager, commandMapCreator)

        }

        targetDevice.subscribeForNotifications(object: ResultCallbacks() {
            override fun onSuccess() {
                // Registering before calling back matters: the next step in the connect chain
                // sends a command, and that needs the device in activeDevices.
                addActiveDevice(targetDevice)
                onSuccessCallback(device.device)
            }

            override fun onError(error: ErrorPair) {
                onErrorCallback(device.device, error)
            }
        })
    }

    // If we enable bluetooth, attempt to connect/set up device, then fail, we need to properly
    // roll back and disconnect.
    private fun rollbackDisconnection(deviceAddress: String, deviceName: String) {
        Logger.trace("EngineBluetoothManager::rollbackDisconnection()")
        try {
            // Goes through this class's disconnect(String). That override handles an active
            // device, a still-connecting device, or neither, and in the last case it succeeds
            // straight away.
            disconnect(
                deviceAddress,
                object: ResultCallbacks() {
                    override fun onSuccess() {
                        Logger.debug("rollbackDisconnection()::disconnect() success")
                        // The disconnected event is emitted only when the disconnect succeeds. A
                        // failure is only logged.
                        getBluetoothEventsEmitter().onDeviceDisconnected(deviceName, deviceAddress)

                    }

                    override fun onError(error: ErrorPair) {
                        Logger.critical("rollbackDisconnection()::disconnect() error: $error")
                    }
                }
            )
        }
        catch (e: Exception) {
            Logger.critical("Rollback disconnection error: ${e.message}")
        }
    }

    /**
     * Unsubscribes the live instance before dropping it, and returns the removed device or null
     * when the address was not active.
     */
    private fun removeActiveDevice(deviceId: String): EngineDevice? {
        Logger.trace("EngineBluetoothManager::removeActiveDevice - ${deviceId.lowercase()}")
        val targetDevice = getActiveDevice(deviceId)
        targetDevice?.unsubscribeFromNotifications()
        return activeDevices.remove(deviceId.lowercase())
    }

    private fun addActiveDevice(device: EngineDevice) {
        Logger.trace("EngineBluetoothManager::addActiveDevice - ${device.systemDevice.device.address.lowercase()}")

        // A reconnect creates a new device for the same address. The old instance is unsubscribed
        // and its time delta cleared before the new one replaces it in the map.
        val localDevice = getActiveDevice(device.systemDevice.device.address.lowercase())
        if (localDevice != null) {
            Logger.info("addActiveDevice had an older active device that needed cleaning up")
            localDevice.unsubscribeFromNotifications()
            localDevice.clearDeviceDeltaTime()
        }

        activeDevices[device.systemDevice.device.address.lowercase()] = device
    }

    // -------------------------------------------------------------------------------
    // UTILITIES
    // -------------------------------------------------------------------------------
    internal fun getActiveDevice(deviceId: String): EngineDevice?
    {
        // Returns null rather than throwing. Callers that can live without a device use this
        // instead of getConnectedEngineDevice.
        return activeDevices[deviceId.lowercase()]
    }

    // Looks up an engine device in the registry of active devices. Used to access active instances of
    // the device to invoke its commands. Throws if the device is not connected.
    internal fun getConnectedEngineDevice(deviceId: String): EngineDevice
    {
        // startFileTransfer and startFirmwareUpdate call this outside any catch, so for an
        // inactive device the exception reaches their own caller.
        Logger.trace("EngineBluetoothManager::getConnectedEngineDevice()")
        val device = activeDevices[deviceId.lowercase()]
        if (device != null) {
            return device
        } else {
            Logger.debug("EngineBluetoothManager::getConnectedEngineDevice error:  ${SystemBluetoothEngineError.DEVICE_NOT_CONNECTED.message}")
            throw SystemBLEEngineException(SystemBluetoothEngineError.DEVICE_NOT_CONNECTED)
        }
    }

    override fun clearDeviceLists() {
        // Only the active registry is cleared here, without unsubscribing. The DFU map and the
        // in-progress update set are left as they are.
        super.clearDeviceLists()
        activeDevices.clear()
    }

    fun disconnect(targetDevice: EngineDevice, callbacks: ResultCallbacks) {
        Logger.trace("EngineBluetoothManager::disconnect called on targetDevice ${targetDevice.systemDevice.device.address}")
        // The engine device's SystemBluetoothDevice is handed to the base disconnect.
        super.disconnect(targetDevice.systemDevice, callbacks)
    }

    // Disconnects from the device if it is active or still connecting; otherwise reports success.
    override fun disconnect(
        deviceId: String,
        callbacks: ResultCallbacks
    )
    {
        Logger.trace("EngineBluetoothManager::disconnect called on $deviceId")
        val targetDevice: EngineDevice? = getActiveDevice(deviceId)
        if (targetDevice != null) {
            Logger.debug("targetDevice is not null")
            disconnect(targetDevice, callbacks)
        }
        else {
            Logger.debug("checking for devices in connecting state")

            // A device that is neither active nor connecting counts as already disconnected. Once
            // the disconnect handlers have removed it, a repeat call just succeeds.
            if (hasConnecting(deviceId)) {
                Logger.debug("found connecting device $deviceId")
                super.disconnect(deviceId, callbacks)
            }
            else {
                callbacks.onSuccess()
            }


        }

    }

    // Sends a command via bluetooth. Builds the packet from the "packetTypeId",
    // "packetNameId", and "payload" entries of the command map and the device serial number hash.
    fun sendCommand(
        deviceId: String,
        commandMap: CommandMap,
        timeoutMS: ULong,
        callbacks: CommandSendCallbacks
    )
    {
        Logger.trace("EngineBluetoothManager::sendCommand()")

        val targetDevice = getActiveDevice(deviceId)

        // The serial number's hash becomes the product device id. If the device is inactive or its
        // info is missing, the value is null and null.hashCode() is 0.
        val productDeviceId: UInt = targetDevice?.getDeviceInfo()?.bradetroDeviceSerialNumber.hashCode().toUInt()

        // Throws DEVICE_NOT_CONNECTED for an inactive device before anything is sent.
        val engineDevice = getConnectedEngineDevice(deviceId)
        // The packet is built before either special case is checked. A 146 request with
        // requestCount 0 is never refused, even during a flush, and is sent normally.
        val outgoingBytes = OutgoingPacket.parseCommand(commandMap, productDeviceId)

        // Control command 146 starts a log flush; refuse it while one is running.
        if(commandMap.getInt("packetTypeId") == 0 &&
            commandMap.getInt("packetNameId") == 146 &&
            commandMap.getMap("payload").getInt("requestCount") != 0 &&
            engineDevice.inLogFlushMode()){
            Logger.debug("[TLF] Already in log flush mode")
            callbacks.onError(ErrorPair(EngineError.TLF_IN_PROGRESS,"TLF is already in progress, can't start another"))
            return
        }

        // SET_CLOCK (config command 1) is not sent to the device; it succeeds with an empty response.
        if(commandMap.getInt("packetTypeId") == 0 &&
            commandMap.getInt("packetNameId") == 1){
            // The caller sees success with an empty response map and nothing goes over the air.
            callbacks.onSuccess(emptyMap())
            return
        } else {
            engineDevice.sendCommand(outgoingBytes, timeoutMS, callbacks)
        }

    }

    // Saves relatedData for the given timestamp.
    fun pushRelatedData(timestamp: UInt, relatedData: CommandMap, callbacks: ResultCallbacks)
    {
        Logger.trace("EngineBluetoothManager::pushRelatedData()")
        Logger.info("engine manager pushRelatedData timestamp ${timestamp}")
        // A zero timestamp is rejected with INVALID_TIMESTAMP. Any other value is accepted.
        if (timestamp != 0U) {

            // Unwraps an outer "relatedData" wrapper if present.
            if (relatedData.hasKey("relatedData")) {
                // A map of the form {"relatedData": {...}} stores only the inner map. A map
                // without that key is stored whole under the timestamp.
                Utils.saveRelatedData(timestamp, relatedData.getMap("relatedData"))
            } else {
                Utils.saveRelatedData(timestamp, relatedData)
            }
            callbacks.onSuccess()
        } else {
            callbacks.onError(ErrorPair(EngineError.INVALID_TIMESTAMP, "The timestamp must not be zero"))
        }

    }

    fun startFileTransfer(deviceId : String, fileURI: String, fileVersion: Int, functionCallbacks: ResultCallbacks) {

        // The sanitized id is used to find the device, but FileUploader receives the id as passed
        // in.
        val cleanAddress = Utils.sanitizeDeviceId(deviceId)
        val targetDevice = getConnectedEngineDevice(cleanAddress)
        try {

            val fileUploadCallbacks = object : FileUploadCallbacks() {
                override fun onSuccess() {
                    functionCallbacks.onSuccess()
                    // A log flush is requested after every outcome: success, error, or an
                    // exception while the upload is set up.
                    targetDevice.sendLogFlush()
                }

                override fun onError(error: ErrorPair) {
                    Logger.debug("File transfer failed ${error.message}")
                    functionCallbacks.onError(error)
                    targetDevice.sendLogFlush()
                }

                // Progress and auto TLF status changes go straight to the engine events emitter
                // with the names the uploader reports.
                override fun onProgress(deviceName: String, deviceAddress: String, progress: UInt) {
                    Logger.debug("fileUploadCallbacks($deviceId)::onProgress()")
                    getEngineEventsEmitter().onFileTransferProgress(deviceName, deviceAddress, progress)
                }

                override fun onAutoTLFStatusChanged(
                    deviceName: String,
                    deviceAddress: String,
                    autoTLFOff: Boolean
                ) {
                    Logger.debug("fileUploadCallbacks($deviceId)::onAutoTLFStatusChanged() autoTLFOff $autoTLFOff")
                    getEngineEventsEmitter().onAutoTLFStatusChanged(deviceName, deviceAddress, autoTLFOff)
                }

            }

            val fileUploader = FileUploader.createFromFile(reactAppContext,deviceId, targetDevice, fileURI, fileVersion)
            Logger.debug("startFileTransfer:: deviceAddress: $cleanAddress targetDevice: $targetDevice fileUploader: $fileUploader")
            fileUploader.transferFile(fileUploadCallbacks)
        }
        catch (e: Exception) {
            Logger.critical("Error running fileUploader: ${e.message}")
            functionCallbacks.onError(EngineError.FILE_UPLOADER_ERROR, "Encountered error running fileUploader on $fileURI: ${e.stackTraceToString()}")
            targetDevice.sendLogFlush()
        }
    }

    // Starts an OTA-DFU firmware update. Flex devices (OdmCode.FLEX) are updated through a
    // WorkManager job, other devices directly. After success the device is disconnected and,
    // if reconnectWhenDone is set, reconnected.
    fun startFirmwareUpdate(deviceId: String,
                            odmCode: OdmCode,
                            reconnectWhenDone: Boolean,
                            functionCallbacks: ResultCallbacks
    )
    {
        // Checks run in order: an update already running, no firmware binary, device not connected
        // (this one throws). The log flush mode is then cancelled before the updater starts.
        Logger.trace("EngineBluetoothManager::startFirmwareUpdate()")
        val cleanDeviceId = Utils.sanitizeDeviceId(deviceId)

        // Ids are compared after sanitizing, so two spellings of one address count as the same
        // update.
        if (firmwareUpdatesInProgress.contains(cleanDeviceId)) {
            functionCallbacks.onError(EngineError.FIRMWARE_UPDATE_IN_PROGRESS, "Previously started firmware update ($deviceId) already in progress")
            return
        }

        // Report an error if there is no firmware
        val firmwareBinary = FirmwareUpdateService.getFirmwareBinary(cleanDeviceId)
        if (firmwareBinary == null) {
            functionCallbacks.onError(EngineError.FIRMWARE_NOT_FOUND, "There is no firmware present for uploading onto the device. Call checkIfFirmwareUpdateAvailable() and wait for availability callback.")
            return
        }



        val targetDevice = getConnectedEngineDevice(cleanDeviceId)
        // Any running log flush is cancelled with FwUpdateInProgress before the update touches the
        // device.
        targetDevice.clearLogFlushMode(EngineDevice.LogFlushCancellationReason.FwUpdateInProgress)

        val firmwareUpdateCallbacks = object : FirmwareUpdateCallbacks() {

            override fun onSuccess(device: SystemBluetoothDevice) {

                Logger.trace("FirmwareUpdateCallbacks(${device.emittedAddress})::onSuccess()")
                // Clears the DFU entry for the emitted address. This is what takes a recovered
                // device off the DFU list after a recovery update.
                removeDiscoveredDFUDevice(device.emittedAddress)
                firmwareUpdatesInProgress.remove(cleanDeviceId)
                // The stored binary and metadata are dropped, so another update needs a fresh
                // availability check before startFirmwareUpdate finds firmware again.
                FirmwareUpdateService.removeFirmwareBinary(cleanDeviceId)
                FirmwareUpdateService.removeFirmwareMetaData(cleanDeviceId)

                functionCallbacks.onSuccess()


                Logger.debug("Disconnecting $deviceId after firmware update")

                // The SystemBluetoothDevice from the updater goes to the base disconnect, and
                // success is reported before this disconnect finishes.
                disconnect(device,  object : ResultCallbacks() {
                    override fun onSuccess() {
                        Logger.debug("Disconnection of $deviceId after firmware finished successfully")
                        if (reconnectWhenDone) {
                            // Reconnects through DeviceReconnector using the emitted address. Its
                            // failure is only traced and never reaches functionCallbacks, which
                            // already got onSuccess.
                            DeviceReconnector(targetDevice.emittedAddress, this@EngineBluetoothManager, object : ResultCallbacks() {
                                override fun onSuccess() {
                                    Logger.debug("Reconnection after firmware update succeeded.")
                                }

                                override fun onError(error: ErrorPair) {
                                    Logger.trace("Disconnected after reconnecting from a DFU update.")
                                }
                            }).reconnect()
                        }
                    }

                    override fun onError(error: ErrorPair) {
                        Logger.critical("Disconnection of $deviceId after firmware update failed. Error: $error")
                    }
                })

            }
            override fun onError(error: ErrorPair) {
                Logger.trace("FirmwareUpdateCallbacks($deviceId)::onError()")
                // On failure the id is freed so another update can be started. The binary is kept
                // for a retry.
                firmwareUpdatesInProgress.remove(cleanDeviceId)
                functionCallbacks.onError(error)
            }

            override fun onProgress(progress: UInt) {
                Logger.trace("FirmwareUpdateCallbacks($deviceId)::onProgress()")
                // Progress is emitted with the target device's emitted address, not the id passed
                // in.
                getEngineEventsEmitter().onFirmwareUpdateProgress(targetDevice.emittedAddress, progress)
            }
        }

        if (odmCode == OdmCode.FLEX) {
            Logger.debug("Flex device ($deviceId) firmware update starts")
            val updater = FlexFirmwareUpdater(
                manager = this,
                targetDevice = targetDevice,
                scanner = adapter.bluetoothLeScanner,
                context = getAppContext(),
                firmwareBytes = firmwareBinary,
                bluetoothEventsEmitter = getBluetoothEventsEmitter(),
                engineEventsEmitter = engineEventsEmitter
            )

            // The updater and callbacks are not attached to the work request. They are set on the
            // shared FlexUpdateContext instance before the one-time request for FlexFirmwareWorker
            // is enqueued.
            val context = FlexUpdateContext.getInstance()
            context.updater = updater
            context.callbacks = firmwareUpdateCallbacks
            val workRequest = OneTimeWorkRequest.Builder(FlexFirmwareWorker::class.java).build()
            WorkManager.getInstance(getAppContext()).enqueue(workRequest)
        }
        else {
            Logger.debug("Rosti device ($deviceId) firmware update starts")
            val updater = RostiFirmwareUpdater(
                engineBluetoothManager = this,
                targetDevice = targetDevice,
                context = getAppContext(),
                engineEventsEmitter = engineEventsEmitter,
                firmwareBytes = firmwareBinary
            )

            // The Rosti updater is started directly on the calling thread with the same callbacks
            // object.
            updater.start(firmwareUpdateCallbacks)
        }

        // The id is marked as in progress only after the updater or work request has been started.
        firmwareUpdatesInProgress.add(cleanDeviceId)
    }




    override fun closeEverything() {
        Logger.trace("EngineBluetoothManager::closeEverything()")
        // The registry is cleared before the base class shuts down, and the devices are not
        // unsubscribed first.
        activeDevices.clear()
        super.closeEverything()
    }

    // -------------------------------------------------------------------------------
    // PRODUCT DEVICE ID
    // -------------------------------------------------------------------------------
    fun setProductDeviceId(deviceId: String, productId: UInt) {
        Logger.trace("EngineBluetoothManager::setProductDeviceId()")
        val device = activeDevices[deviceId.lowercase()]
        // Does nothing when the device is not active, so the id is dropped for an address that has
        // not connected.
        device?.productDeviceId?.set(productId)


    }

    // -------------------------------------------------------------------------------
    // COMMANDS UTILITIES
    // -------------------------------------------------------------------------------

    private fun getDeviceTime(
        deviceId      : String,
        callbacks     : ResultCallbacks
    )
    {
        Logger.trace("EngineBluetoothManager::getDeviceTime()")
        // The response content is thrown away and only success or error is forwarded. Errors are
        // rebuilt from their class and message. An exception from sendCommand is not caught here
        // and reaches the caller.
        sendCommand(
            deviceId,
            createGetTimeCommandMap(),
            GET_DEVICE_TIME_INTERNAL_SEND_TIMEOUT_MS,
            object : CommandSendCallbacks() {
                override fun onSuccess(response: Map<String, Any>) {
                    callbacks.onSuccess()
                }

                override fun onError(error: ErrorPair) {
                    callbacks.onError(error.clazz, error.message)
                }
            }
        )
    }

    // Control command 129: get device time
    private fun createGetTimeCommandMap(): CommandMap
    {
        // The map carries no payload entry, only the type and name ids.
        val commandMap = WritableNativeMap().apply {
            putInt("packetTypeId", 0)
            putInt("packetNameId", 129)
        }
        return CommandMap(commandMap)
    }

    // -------------------------------------------------------------------------------
    // FIRMWARE CHECKS
    // -------------------------------------------------------------------------------
    private fun checkFirmwareUpdateAvailability(
        deviceId  : String,
        callbacks : ResultPayloadCallbacks<Boolean>
    ) {
        Logger.trace("EngineBluetoothManager::checkFirmwareUpdateAvailability()")

        // Device info is fetched first, then the update service decides. An error from the service
        // is turned into success(false), while a device-info error is passed on as an error.
        callbacks.catchAllExceptions {
            getDeviceInfo(
                deviceId,
                object: ResultPayloadCallbacks<DeviceInfo>() {
                    override fun onSuccess(deviceInfo: DeviceInfo) {
                        getUpdateService().checkIfFirmwareUpdateAvailable(
                            this@EngineBluetoothManager,
                            deviceId,
                            deviceInfo,
                            object : ResultPayloadCallbacks<Boolean>() {
                                override fun onSuccess(firmwareUpdateAvailable: Boolean) {
                                    if (firmwareUpdateAvailable) {
                                        // Without a stored version the event still fires, with an
                                        // empty version string.
                                        val firmwareUpdateVersion = FirmwareUpdateService.getFirmwareVersion(deviceId) ?: ""
                                        getEngineEventsEmitter().onFirmwareUpdateAvailable(deviceId, firmwareUpdateVersion)

                                        // The flag is set only if the device is still active. An
                                        // available update is never turned back to false here.
                                        getActiveDevice(deviceId)?.firmwareUpdateAvailable = true
                                    }

                                    callbacks.onSuccess(firmwareUpdateAvailable)
                                }

                                override fun onError(error: ErrorPair) {
                                    callbacks.onSuccess(false)
                                }
                            }
                        )
                    }

                    override fun onError(error: ErrorPair) {
                        callbacks.onError(error)
                    }
                }
            )
        }
    }

    private fun getDeviceInfo(
        deviceId  : String,
        callbacks : ResultPayloadCallbacks<DeviceInfo>
    ) {
        Logger.trace("EngineBluetoothManager::getDeviceInfo()")

        callbacks.catchAllExceptions {
            sendCommand(
                deviceId,
                createDeviceInfoCommandMap(),
                GET_DEVICE_INFO_INTERNAL_SEND_TIMEOUT_MS,
                object: CommandSendCallbacks() {
                    override fun onSuccess(response: Map<String, Any>) {
                        // A payload that contains bradetroDeviceBootloaderVersion is parsed as
                        // DeviceInfoP2, and any other payload as plain DeviceInfo.
                        if ((response["payload"] as Map<*, *>).containsKey("bradetroDeviceBootloaderVersion")) {
                            callbacks.onSuccess(DeviceInfoP2.fromResponseMap(response))
                        }
                        else {
                            callbacks.onSuccess(DeviceInfo.fromResponseMap(response))
                        }
                    }

                    override fun onError(error: ErrorPair) {
                        callbacks.onError(error.clazz, error.message)
                    }
                }
            )
        }
    }

    // Control command 128: get device info
    private fun createDeviceInfoCommandMap(): CommandMap
    {
        // The map carries only the two ids, the same way createGetTimeCommandMap does.
        val commandMap = WritableNativeMap().apply {
            putInt("packetTypeId", 0)
            putInt("packetNameId", 128)
        }
        return CommandMap(commandMap)
    }

    // -- THROW EXTENSION --
    // Engine errors go to the callbacks; any other exception is only logged.
    private fun ResultCallbacksBase.catchAllExceptions(code: ()->Unit) {
        // Only exceptions thrown synchronously by the block are caught. Callbacks that run later
        // are outside this try. For the generic catch the caller gets neither onSuccess nor
        // onError.
        try {
            code()
        }
        catch(ex: SystemBLEEngineException) {
            this.onError(ex.error)
        }
        catch (ex: EngineException) {
            this.onError(ex.errorPair)
        }
        catch (ex: Exception) {
            Logger.info(ErrorPair("Unexpected error", ex.message ?: "Unknown reason").toString())
        }
    }


    // -------------------------------------------------------------------------------
    // NATIVE CALLBACK HANDLERS
    // -------------------------------------------------------------------------------

    private fun onDeviceFound(
        deviceName: String,
        device            : BluetoothDevice,
        alreadyConnected  : Boolean,
        serviceUuids      : Collection<ParcelUuid>?,
        manufacturerData  : SparseArray<ByteArray>?,
        applyFilter       : Boolean
    ) {

        // With the filter on, a device that advertises the main SCD service is reported as normal,
        // one that passes the DFU test is reported as DFU, and anything else is ignored. With the
        // filter off, every device is reported, and those passing the DFU test are flagged as DFU.
        Logger.trace("EngineBluetoothManager::onDeviceFound()")

        // A null service UUID list counts as not being an SCD device.
        val isSCDDevice = serviceUuids?.contains(ParcelUuid(EngineDevice.MAIN_SERVICE_UUID)) ?: false

        if (applyFilter && isSCDDevice) {
            onDeviceFoundAction(device, this, deviceName, false)
        } else {
            // Extract MAC address from manufacturer data
            val macBytesFromManufacturerData = if (manufacturerData != null) {
                FlexDeviceScanner.extractMacAddressFromManufacturerData(manufacturerData)
            } else null
            
            // Check if device name is the DFU mode name and device address matches manufacturer data address
            val isDFTMDDevice = deviceName == EngineDevice.DFU_MODE_DEVICE_NAME
            val deviceAddressBytes = Utils.macAddressStringToByteArray(device.address)
            // Without manufacturer data the extracted bytes are null, contentEquals returns false,
            // and the device cannot be treated as DFU.
            val addressMatches = deviceAddressBytes.contentEquals(macBytesFromManufacturerData)
            
            if (isDFTMDDevice && addressMatches) {
                onDeviceFoundAction(device, this, deviceName, true)
            } else {
                if (!applyFilter) {
                    onDeviceFoundAction(device, this, deviceName, false)
                }
            }
        }
    }

    private fun onDeviceFoundAction(device: BluetoothDevice, manager: EngineBluetoothManager, deviceName: String, dfu: Boolean) {
        Logger.info("EngineBluetoothManager::deviceFoundAction() - dfu mode: $dfu")
        var addr = device.address
        if (dfu) {
            // The decremented real address becomes the display address that callers use as the DFU
            // id. The real address is kept in the map for connecting.
            addr = Utils.decrementMacAddress(device.address)

            addDiscoveredDFUDevice(addr, device.address)
        }

        // In DFU mode the suffix is added to the display address, so the emitted id matches the
        // key checkedConnect and dfuConnect look up.
        val deviceId = addr + DeviceType.getIdSuffixForName(deviceName) // To properly identify devices of different types with the same address.
        // Every reported device, normal or DFU, is registered with the base class under its real
        // BluetoothDevice.
        manager.registerDevice(device)

        Logger.debug("SCD device found:")
        Logger.debug("  deviceName: $deviceName")
        Logger.debug("  deviceAddress: $addr")
        Logger.debug("  deviceId: $deviceId")
        Logger.debug("  isDFUMode: $dfu")

        manager.engineEventsEmitter.onDeviceDiscovered(deviceName, deviceId, dfu)
    }



    // Starts a bluetooth device scan for SCD BLE peripherals.
    fun startScan(
        shouldApplyMainServiceFilter: Boolean,
        timeoutMS: ULong
    )
    {
        Logger.trace("EngineBluetoothManager::startScan()")
        // Only DFU entries are reset. Active devices and connections stay untouched.
        dfuDiscoveredDevices.clear()
        super.startScan({ deviceName, device, alreadyConnected, serviceUuids, manufacturerData ->
            onDeviceFound(deviceName, device, alreadyConnected, serviceUuids, manufacturerData, shouldApplyMainServiceFilter)
        }, timeoutMS)
    }
    /**
     * Keys are uppercased, while activeDevices uses lowercase. Each map must be accessed through
     * its own helpers.
     */
    private fun addDiscoveredDFUDevice(displayAddress: String, realAddress: String) {
        Logger.trace("EngineBluetoothManager::addDiscoveredDFUDevice()")
        dfuDiscoveredDevices[displayAddress.uppercase()] = realAddress
    }

    private fun getDiscoveredDFUDevice(displayAddress: String): String? {
        Logger.trace("EngineBluetoothManager::getDiscoveredDFUDevice()")
        return dfuDiscoveredDevices[displayAddress.uppercase()]
    }

    /**
     * Called from flexDFUConnect after recovery and from the firmware-update success path. A
     * missing key is a no-op.
     */
    internal fun removeDiscoveredDFUDevice(displayAddress: String) {
        Logger.trace("EngineBluetoothManager::removeDiscoveredDFUDevice()")
        dfuDiscoveredDevices.remove(displayAddress.uppercase())
    }


    companion object {
        /**
         * The internal info and time requests each wait up to 10000 ms, which is 10 s.
         */
        private const val GET_DEVICE_INFO_INTERNAL_SEND_TIMEOUT_MS = 10000UL
        private const val GET_DEVICE_TIME_INTERNAL_SEND_TIMEOUT_MS = 10000UL
        private const val SEND_COMMAND_TIMEOUT_MS = 10000UL
    }
}
