/*
 * Drives one connected device through a command characteristic and two notify characteristics.
 * Commands are written with their callbacks stored by packet id, and each is completed when a
 * matching response notification arrives. Log events from the asynchronous-data characteristic are
 * acknowledged, parsed, forwarded to the events emitter and queued for telemetry; realtime events
 * arriving on the command-response characteristic take the same parse-and-emit path. A log-flush
 * state machine (mode flag, expected and total counts, last-log time, main-looper timer) requests
 * batches of logs and rejects logs that arrive outside a flush or too late.
 * subscribeForNotifications must succeed first, because it installs the handler through which
 * every response and event arrives.
 */
package com.telnonex.scd

import android.bluetooth.BluetoothGattCharacteristic
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.util.Base64
import com.facebook.react.bridge.WritableNativeMap
import com.telnonex.CommandSendCallbacks
import com.telnonex.Logger
import com.telnonex.ResultCallbacks
import com.telnonex.RuntimeConfig
import com.telnonex.react.CommandMap
import com.telnonex.scd.extensions.toUnixEpochUTCTimestamp
import com.telnonex.scd.protocol.ConfigPacketNameId
import com.telnonex.scd.protocol.IncomingPacket
import com.telnonex.scd.protocol.OutgoingPacket
import com.telnonex.scd.protocol.Packet
import com.telnonex.scd.protocol.PacketTypeId
import com.telnonex.scd.protocol.RealtimeDevicePacketNameId
import com.telnonex.scd.protocol.ResponseStatus
import com.telnonex.scd.protocol.parsers.CommandResponseParser
import com.telnonex.scd.protocol.parsers.LogEventsParser
import com.telnonex.scd.protocol.parsers.RealtimeEventsParser
import com.telnonex.scd.protocol.types.DateTime2
import com.telnonex.scd.protocol.types.DeviceInfo
import com.telnonex.scd.protocol.types.DeviceInfoP2
import com.telnonex.scd.protocol.types.HistoricalTreatmentSummaryEvent
import com.telnonex.scd.protocol.types.LogEvent
import com.telnonex.scd.telemetry.TelemetryManager
import com.telnonex.system.SystemBluetoothDevice
import com.telnonex.system.SystemBluetoothEventsEmitter
import com.telnonex.utils.CommandMapCreator
import com.telnonex.utils.DebugInfo
import com.telnonex.utils.SynchronizedValue
import com.telnonex.utils.Utils
import com.google.gson.GsonBuilder
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * One instance per Bluetooth connection. The callback map, cached device info, clock delta and
 * log-flush counters below all belong to that connection.
 */
open class EngineDevice(
        val systemDevice: SystemBluetoothDevice,
        val engineEventsEmitter: EngineEventsEmitter,
        val telemetryManager: TelemetryManager,
        val commandMapCreator: CommandMapCreator,
        val dfuMode: Boolean = false
){
    companion object {
        val DFU_MODE_DEVICE_NAME = "LumiSpa"
        /**
         * For protocol versions above 1, a log arriving more than this many milliseconds after
         * asyncLogTime is rejected and ends flush mode.
         */
        private const val MAX_LOG_INTERVAL: Long = 1000 // 1 second
        const val MTU_NEEDED: Short = 512
        /**
         * Service holding the three characteristics below. Commands and log acknowledgements are
         * written to the command characteristic. Command responses and realtime events arrive on
         * the command-response characteristic, and log events arrive on the asynchronous-data
         * characteristic.
         */
        val MAIN_SERVICE_UUID: UUID = UUID.fromString("50003301-42EB-4202-9DEF-A3BD8F610691")
        val COMMAND_CHARACTERISTIC_UUID: UUID = UUID.fromString("50003302-42EB-4202-9DEF-A3BD8F610691")
        val COMMAND_RESPONSE_CHARACTERISTIC_UUID: UUID = UUID.fromString("50003303-42EB-4202-9DEF-A3BD8F610691")
        val ASYNCHRONOUS_DATA_CHARACTERISTIC_UUID: UUID = UUID.fromString("50003304-42EB-4202-9DEF-A3BD8F610691")
        /**
         * Milliseconds between startLogFlushTimer and the delayed sendLogFlush call; each new
         * start restarts this delay.
         */
        private const val TLF_DELAY = 1500L
        private const val EVENT_RESPONSE_WRITE_TIMEOUT_MS = 10000uL
        private const val DEVICE_INFO_GET_FOR_TELEMETRY_TIMEOUT_MS = 10_000uL
        private const val SEND_TLF_INTERNAL_SEND_TIMEOUT_MS = 10_000uL
        /**
         * Serves only as the Message.what code of the delayed flush, so removeMessages in
         * cancelLogFlushTimer removes exactly that pending message.
         */
        private const val DO_TLF = 193
    }

    /**
     * Passed to clearLogFlushMode, which logs the description only when flush mode was actually
     * set.
     */
    enum class LogFlushCancellationReason(val description: String) {
        AlreadyInProgress("Log flush already in progress"),
        TreatmentInProgress("Treatment in progress"),
        FileTransferInProgress("File transfer in progress"),
        FwUpdateInProgress("Firmware update in progress"),
        ResponseTimeout("Log response timed out"),
        NotConnected("Device not connected"),
        NoMoreLogs("No more logs on device"),
    }

    /**
     * True from a TLF response that reports remaining logs until the batch ends or flushing is
     * cancelled. While it is true, sendLogFlush does nothing and arriving logs are counted down
     * rather than rejected.
     */
    protected var logFlushMode: Boolean = false
    /**
     * When 0, a TLF response with remaining logs leaves flush mode off. clearLogFlushMode resets
     * it to 0.
     */
    protected var logFlushRequestCount: UInt = 0u
    /**
     * Set only after both notify subscriptions succeed. It makes a repeated subscribe an immediate
     * success and makes unsubscribe a no-op while false.
     */
    internal val subscribed = AtomicBoolean(false)
    /**
     * Pending command callbacks keyed by packet id. An entry is added before each command write
     * and removed if that write fails.
     */
    private val packetIdToCallbacksMap = SynchronizedValue(mutableMapOf<Int, CommandSendCallbacks>())
    /**
     * Set once from the first GET_DEVICE_INFO response. It decides whether malformed async packets
     * are answered, which telemetry path is taken, and, as DeviceInfoP2, whether the flush timer
     * may run.
     */
    private val deviceInfo = AtomicReference<DeviceInfo?>(null)
    /**
     * Phone UTC epoch seconds minus device seconds, captured from the first GET_CLOCK response.
     * Parsers receive it to correct device timestamps; null until measured.
     */
    private val deviceDeltaTime = AtomicReference<Long?>(null)
    /**
     * Filled by a background lookup in sendTelemetryIfPossible. While null, log events are cached
     * as coming from an unknown device.
     */
    val productDeviceId = AtomicReference<UInt?>(null)
    /**
     * Wall-clock milliseconds of the last flush start or accepted log acknowledgement; 0 after
     * clearing. respondToAsyncEvent measures MAX_LOG_INTERVAL from it.
     */
    private var asyncLogTime: Long = 0
    /**
     * Logs still due in the current batch, starting at the smaller of requested and available.
     */
    private var expectedLogs: UInt = 0u
    /**
     * Logs the device reported as remaining, decremented per accepted log. clearLogFlushMode
     * leaves it alone, so deviceHasLogs keeps reflecting the last count.
     */
    private var totalLogs: UInt = 0u
    var firmwareUpdateAvailable: Boolean = false

    /**
     * Assigned on each successful subscription and stamped onto every log event sent to telemetry.
     */
    private var connectionId = ""

    /**
     * Bound to the main looper, so a timer-triggered sendLogFlush runs on the main thread.
     */
    private val timeoutHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(message: Message) {
            when (message.what) {
                DO_TLF -> sendLogFlush()
            }
        }
    }

    /**
     * Rejects configuration commands whose name is not valid for the packet's protocol version by
     * throwing, not by calling callbacks. The write itself only confirms delivery; the command's
     * result reaches callbacks later through handleCommandResponse.
     */
    open fun sendCommand(command: OutgoingPacket, timeoutMS: ULong, callbacks: CommandSendCallbacks) {
        Logger.trace("EngineDevice::sendCommand()")

        if (command.packetTypeId == PacketTypeId.CONFIGURATION_COMMAND &&
            !ConfigPacketNameId.isValidForProtocol(command.configPacketNameId.code, command.protocolVersion)) {
            throw EngineException(
                EngineError.INVALID_COMMAND_FOR_PROTOCOL,
                "Command ${command.configPacketNameId} is not valid for protocol ${command.protocolVersion}"
            )
        }

        val characteristic =
            systemDevice.getCharacteristic(MAIN_SERVICE_UUID, COMMAND_CHARACTERISTIC_UUID)

        val packetId = command.packetIdAsInt
        // Registered before writing so a response that arrives quickly still finds its callbacks.
        // A second command with the same packet id replaces the earlier entry.
        packetIdToCallbacksMap.doWithIfValid { it[packetId] = callbacks }

        systemDevice.writeToCharacteristic(
            characteristic = characteristic,
            bytes = command.rawBytes,
            timeoutMS = timeoutMS,
            waitForResponse = true,
            callbacks = object : ResultCallbacks() {
                // A successful write completes nothing; the result arrives as a notification.
                override fun onSuccess() {}
                override fun onError(error: ErrorPair) {
                    // Removed so a response that still arrives later is logged as unexpected
                    // instead of reaching callbacks that already got an error.
                    packetIdToCallbacksMap.doWithIfValid { map -> map.remove(packetId) }
                    callbacks.onError(error)
                }
            }
        )
    }

    /**
     * Writes without waiting for a response and registers nothing in packetIdToCallbacksMap, so
     * the given callbacks learn only the write outcome.
     */
    private fun sendLogEventAcknowledgment(packet: OutgoingPacket, timeoutMS: ULong, callbacks: ResultCallbacks) {
        val characteristic =
            systemDevice.getCharacteristic(MAIN_SERVICE_UUID, COMMAND_CHARACTERISTIC_UUID)

        systemDevice.writeToCharacteristic(
            characteristic = characteristic,
            bytes = packet.rawBytes,
            timeoutMS = timeoutMS,
            waitForResponse = false,
            callbacks = callbacks
        )
    }

    /**
     * Subscribes to command-response notifications first, then to asynchronous data. If the second
     * subscription fails, the first is rolled back. Subscription state, the connection id and the
     * notify handler are set only once both succeed.
     */
    fun subscribeForNotifications(callbacks: ResultCallbacks) {
        Logger.trace("EngineDevice::subscribeForNotifications()")

        if (subscribed.get()) {
            callbacks.onSuccess()
            return
        }

        val commandResponseCharacteristic =
            systemDevice.getCharacteristic(MAIN_SERVICE_UUID, COMMAND_RESPONSE_CHARACTERISTIC_UUID)

        systemDevice.subscribeForNotifications(
            commandResponseCharacteristic,
            object : ResultCallbacks() {
                override fun onSuccess() {
                    val asyncDataCharacteristic = systemDevice.getCharacteristic(
                        MAIN_SERVICE_UUID,
                        ASYNCHRONOUS_DATA_CHARACTERISTIC_UUID
                    )

                    systemDevice.subscribeForNotifications(
                        asyncDataCharacteristic,
                        object : ResultCallbacks() {
                            override fun onSuccess() {
                                subscribed.set(true)

                                // Base64 of the decimal elapsedRealtime value; for example, 123456
                                // becomes "MTIzNDU2".
                                connectionId = Base64.encodeToString(
                                    SystemClock.elapsedRealtime()
                                        .toString(10).toByteArray(Charsets.UTF_8),
                                    Base64.NO_WRAP
                                )

                                // Installed last, so notifications are processed only once the
                                // state above is set.
                                systemDevice.onCharacteristicNotify = ::onCharacteristicNotify
                                callbacks.onSuccess()
                            }

                            override fun onError(error: ErrorPair) {
                                // A rollback failure is only logged, so the caller still receives
                                // the original subscription error.
                                try {
                                    systemDevice.unsubscribeForNotifications(
                                        commandResponseCharacteristic
                                    )
                                } catch (e: Exception) {
                                    Logger.debug(
                                        "Failed to rollback " +
                                            "${commandResponseCharacteristic.uuid} " +
                                            "notification subscription."
                                    )
                                }

                                callbacks.onError(error)
                            }
                        }
                    )
                }

                // Nothing has been subscribed yet, so there is nothing to roll back.
                override fun onError(error: ErrorPair) {
                    callbacks.onError(error)
                }
            }
        )
    }

    /**
     * The notify handler is replaced with a no-op before unsubscribing, so notifications still in
     * flight are dropped. Pending callbacks and log-flush state are not cleared.
     */
    fun unsubscribeFromNotifications() {
        Logger.trace("EngineDevice::unsubscribeFromNotifications()")

        if (!subscribed.get()) return

        systemDevice.onCharacteristicNotify = {}

        val commandResponseCharacteristic =
            systemDevice.getCharacteristic(MAIN_SERVICE_UUID, COMMAND_RESPONSE_CHARACTERISTIC_UUID)
        systemDevice.unsubscribeForNotifications(commandResponseCharacteristic)

        val asyncDataCharacteristic = systemDevice.getCharacteristic(MAIN_SERVICE_UUID, ASYNCHRONOUS_DATA_CHARACTERISTIC_UUID)
        systemDevice.unsubscribeForNotifications(asyncDataCharacteristic)

        subscribed.set(false)
    }

    /**
     * The next GET_CLOCK response measures the delta again, since setDeviceDeltaTimeIfPossible
     * sets it only while null.
     */
    fun clearDeviceDeltaTime() { deviceDeltaTime.set(null) }

    fun wasBonded() = systemDevice.wasBonded

    /**
     * Accepts only realtime and asynchronous-log packets; any other type throws. It builds the
     * emitted map, parses the payload with the current clock delta (null before GET_CLOCK),
     * updates treatment records and flush state, and emits last.
     */
    private fun handleEvent(packet: IncomingPacket) {
        Logger.trace("EngineDevice::handleEvent()")

        val event = mutableMapOf<String, Any>()
        event["deviceId"] = SystemBluetoothEventsEmitter.getDeviceId(systemDevice.device.address)

        event["eventType"] = packet.packetTypeId.code
        event["sequenceNumber"] = packet.sequenceNumber

        event["eventName"] = when (packet.packetTypeId) {
            PacketTypeId.REALTIME_DEVICE_EVENT -> packet.realtimeDeviceEventPacketNameId.code
            PacketTypeId.ASYNCHRONOUS_LOG_EVENT -> packet.logEventPacketNameId.code
            else -> throw IllegalArgumentException("handleEvent(eventName): Not valid event packet passed to function")
        }

        val deviceEvent = when (packet.packetTypeId) {
            PacketTypeId.REALTIME_DEVICE_EVENT ->
                RealtimeEventsParser.parseEvent(packet, deviceDeltaTime.get())
            PacketTypeId.ASYNCHRONOUS_LOG_EVENT ->
                LogEventsParser.parseEvent(packet, packet.protocolVersion, deviceDeltaTime.get())
            else -> throw IllegalArgumentException("handleEvent(payload): Not valid event packet passed to function")
        }

        when (packet.packetTypeId) {
            PacketTypeId.REALTIME_DEVICE_EVENT -> when (packet.realtimeDeviceEventPacketNameId) {
                // Marks the treatment's debug record as ended, then schedules a flush after
                // TLF_DELAY.
                RealtimeDevicePacketNameId.BIBD_TREATMENT_END_DETAIL_EVENT -> {
                    val endEventMap = deviceEvent as? Map<String, Any?>
                    if (endEventMap != null) {
                        handleEndTreatmentEvent(endEventMap)
                    }
                    startLogFlushTimer()
                }
                // For protocol versions above 1, any current flush is cancelled and a fresh timer
                // is started.
                RealtimeDevicePacketNameId.DEVICE_WAKE_STATUS ->
                    if (packet.protocolVersion > 1) {
                        Logger.debug("[TLF] Rescheduling log flush after wake status event")
                        clearLogFlushMode(LogFlushCancellationReason.NoMoreLogs)
                        startLogFlushTimer()
                    }
                // Live data and treatment start both cancel flush mode and any pending timer.
                RealtimeDevicePacketNameId.BIBD_LIVE_DATA_EVENT ->
                    clearLogFlushMode(LogFlushCancellationReason.TreatmentInProgress)
                RealtimeDevicePacketNameId.BIBD_TREATMENT_START ->
                    clearLogFlushMode(LogFlushCancellationReason.TreatmentInProgress)
                else -> {}
            }
            PacketTypeId.ASYNCHRONOUS_LOG_EVENT -> {
                // Saves a debug record with end status 0, keyed by startTime as UInt. The realtime
                // end event later sets status 1, keyed by the hash of treatmentUuid.
                val historicalTreatment = deviceEvent as? HistoricalTreatmentSummaryEvent
                historicalTreatment?.run {
                    Logger.debug("Historical treatment event with id ${startTime.toUInt()}")
                    val debugInfo = JSONObject()
                    debugInfo.put("record_end_status", 0)
                    DebugInfo.saveDebugInfo(startTime.toUInt(), debugInfo)
                }
                // Telemetry is sent only for a log that respondToAsyncEvent accepted.
                if (respondToAsyncEvent(packet)) {
                    val logEvent = deviceEvent as? LogEvent
                    if (logEvent != null) {
                        sendTelemetryIfPossible(logEvent)
                        Logger.debug("Event: ${logEvent.asTelemetryRecord().toString(4)}")
                    }
                }
            }
            else -> {}
        }

        // LogEvent payloads are converted with asMap; other parsed results are emitted unchanged.
        event["payload"] = (deviceEvent as? LogEvent)?.asMap() ?: deviceEvent

        Logger.trace("Event data: " + GsonBuilder().setPrettyPrinting().create().toJson(event))

        // Emission happens after the flush-state changes above.
        when (packet.packetTypeId) {
            PacketTypeId.REALTIME_DEVICE_EVENT -> engineEventsEmitter.onRealtimeDeviceEvent(event)
            PacketTypeId.ASYNCHRONOUS_LOG_EVENT -> engineEventsEmitter.onAsynchronousLogEvent(event)
            else -> {}
        }
    }

    /**
     * Chooses status 0 (accept) or 1 (reject) and writes the acknowledgement. Protocol 1 always
     * accepts. Later protocols accept only in flush mode within MAX_LOG_INTERVAL of asyncLogTime:
     * with asyncLogTime 10000, a log at 10800 (800 ms) is accepted, and one at 11200 (1200 ms) is
     * rejected and clears flush mode.
     */
    private fun respondToAsyncEvent(eventPacket: IncomingPacket): Boolean {
        Logger.trace("EngineDevice::respondToAsyncEvent()")
        var success = true
        Logger.debug("Respond to async event")

        var logStatus: Byte = 0
        // logFlushMode is used to protect against acting on spurious asynch log events
        if (eventPacket.protocolVersion > 1 &&
            (!inLogFlushMode() || System.currentTimeMillis() - asyncLogTime > MAX_LOG_INTERVAL))
        {
            Logger.debug("[TLF] Rejecting log. Log flush mode is ${inLogFlushMode()}, time since request ${(System.currentTimeMillis() - asyncLogTime)}")
            logStatus = 1
            // Clearing leaves totalLogs alone, so after the write succeeds a non-zero totalLogs
            // still starts a new flush timer.
            clearLogFlushMode(LogFlushCancellationReason.ResponseTimeout)
        }

        Logger.debug("[TLF] Log response status: $logStatus")

        sendLogEventAcknowledgment(
            packet = OutgoingPacket.getLogEventAcknowledgement(
                packet = eventPacket,
                accept = logStatus
            ),
            timeoutMS = EVENT_RESPONSE_WRITE_TIMEOUT_MS,
            callbacks = object : ResultCallbacks() {
                override fun onError(error: ErrorPair) {
                    Logger.critical("Asynchronous log response sending failed. $expectedLogs")
                    success = false
                }

                override fun onSuccess() {
                    Logger.debug("Asynchronous log response sending succeeded.")

                    // An accepted log in flush mode counts down the batch. Outside flush mode,
                    // remaining logs on a protocol above 1 restart the timer.
                    if (inLogFlushMode()) {
                        updateLogFlushParameters()
                    } else if (deviceHasLogs() && eventPacket.protocolVersion > 1) {
                        startLogFlushTimer()
                    }
                }
            }
        )
        // True only for status 0 when no write error has been reported by this point.
        return success && logStatus.toInt() == 0
    }

    /**
     * Builds an acknowledgement from raw bytes that could not be parsed. When none can be built,
     * it only logs. No event is emitted either way.
     */
    private fun handleMalformedAsyncEvent(rawPacket: ByteArray) {
        Logger.trace("EngineDevice::handleMalformedAsyncEvent()")

        val response = Packet.tryToGetAsyncResponseFromMalformedEvent(rawPacket)

        if (response == null) {
            Logger.critical("Unable to parse malformed event for response.")
            return
        }

        sendLogEventAcknowledgment(
            packet = response,
            timeoutMS = EVENT_RESPONSE_WRITE_TIMEOUT_MS,
            callbacks = object : ResultCallbacks() {
                override fun onError(error: ErrorPair) {
                    Logger.critical("Malformed event response sending failed.")
                }

                override fun onSuccess() {
                    Logger.debug("Malformed event response sending succeeded.")
                }
            }
        )
    }

    /**
     * Takes one of three paths. Without device info, the event is cached as unknown and device
     * info is requested. With device info but no product id, the event is cached as unknown and
     * the id is looked up. With both, the event is cached directly.
     */
    private fun sendTelemetryIfPossible(logEvent: LogEvent) {
        Logger.trace("EngineDevice::sendTelemetryIfPossible()")

        logEvent.connectionId = connectionId
        telemetryManager.resetRetryInterval()

        if (deviceInfo.get() == null) {
            telemetryManager
                .fastCacheUnknownDeviceEvent(systemDevice.device.address, logEvent)

            sendCommand(
                command = OutgoingPacket.parseCommand(commandMapCreator.createGetDeviceInfo()),
                timeoutMS = DEVICE_INFO_GET_FOR_TELEMETRY_TIMEOUT_MS,
                callbacks = object: CommandSendCallbacks() {
                    override fun onError(error: ErrorPair) {
                        Logger.critical("Telemetry DeviceInfo acquire command failed! Error: $error")
                    }

                    override fun onSuccess(response: Map<String, Any>) {
                        Logger.debug("Telemetry DeviceInfo acquire command succeeded!")
                        // handleCommandResponse runs setDeviceInfoIfPossible before onSuccess, so
                        // device info is already set here for protocol 1 and 2 responses.
                        telemetryManager.kickFastCache(systemDevice.device.address, productDeviceId.get(), deviceInfo.get()!!)
                    }
                }
            )
        } else {
            if (productDeviceId.get() == null) {
                Logger.info("Product device id is null, need to get it")
                telemetryManager.fastCacheUnknownDeviceEvent(systemDevice.device.address, logEvent)
                // Runs on a new thread. If the lookup returns null, productDeviceId stays null and
                // kickFastCache is still called with it.
                thread {
                    telemetryManager.getDeviceProductId(deviceInfo.get()!!)?.apply {
                        productDeviceId.set(this)
                    }
                    telemetryManager.kickFastCache(systemDevice.device.address, productDeviceId.get(), deviceInfo.get()!!)
                }
            } else {
                telemetryManager.fastCacheEvent(systemDevice.device.address,
                    productDeviceId.get(), deviceInfo.get()!!, logEvent)
            }
        }
    }

    /**
     * The record key is the hash of treatmentUuid converted to UInt. A missing uuid skips the
     * update.
     */
    private fun handleEndTreatmentEvent(endEventMap: Map<String, Any?>) {
        endEventMap["treatmentUuid"]?.hashCode()?.toUInt()?.run {
            val debugInfo: JSONObject = DebugInfo.loadDebugInfo(this)
            debugInfo.put("record_end_status", 1)
            DebugInfo.saveDebugInfo(this, debugInfo)
            Logger.debug("End treatment event with id $this")
        }
    }

    /**
     * Looks up callbacks by the response's packet id with its first bit cleared. A non-success
     * status or a parse failure goes to onError. On success it builds the response map, captures
     * device info and clock delta, updates flush state for TLF responses, then calls onSuccess.
     * The map entry is not removed here.
     */
    private fun handleCommandResponse(packet: IncomingPacket) {
        Logger.trace("EngineDevice::handleCommandResponse()")

        val packetIdAsInt = packet.packetIdAsIntWithFirstBitCleared
        // Held in a local var because it is assigned inside the lambda, which is why the safe
        // calls below are used.
        var callbacks: CommandSendCallbacks? = null
        packetIdToCallbacksMap.doWithIfValid { callbacks = it[packetIdAsInt] }
        if (callbacks == null) {
            Logger.critical("onCharacteristicNotify(): unexpected " +
                    "response arrived for packet id: $packetIdAsInt")
        } else {
            val packetStatus = packet.status
            if (packetStatus != ResponseStatus.SUCCESS) {
                callbacks?.onError(
                    ErrorPair(
                        EngineError.COMMAND_EXECUTION_FAILED,
                        "Device responded with non success status: ${packetStatus.string}"
                    )
                )
                Logger.critical("onCharacteristicNotify(): non success response status: ${packetStatus.string}")
            } else {
                val commandReturnMap: Map<String, Any?>
                // An EngineException keeps its own ErrorPair, and any other exception becomes
                // COMMAND_EXECUTION_FAILED. Both paths return before any device state is captured.
                try {
                    when (packet.packetTypeId) {
                        PacketTypeId.CONFIGURATION_COMMAND ->
                            commandReturnMap = CommandResponseParser.parseConfigCommandResponse(
                                responseType = packet.configPacketNameId,
                                bytes = packet.payload,
                                protocol = packet.protocolVersion,
                                deltaTimeCorrection = deviceDeltaTime.get()
                            )

                        PacketTypeId.CONTROL_COMMAND ->
                            commandReturnMap = CommandResponseParser.parseControlCommandResponse(
                                responseType = packet.controlPacketNameId,
                                bytes = packet.payload
                            )
                        else -> throw Exception("Unexpected packetTypeId in response packet!")
                    }
                } catch (exception: EngineException) {
                    callbacks?.onError(exception.errorPair)
                    Logger.critical(
                        "onCharacteristicNotify(): error during parsing command response: ${exception.message}"
                    )
                    return
                } catch (exception: Exception) {
                    callbacks?.onError(
                        error = ErrorPair(
                            error = EngineError.COMMAND_EXECUTION_FAILED,
                            message = "Unexpected error during parsing command response: ${exception.message}"
                        )
                    )
                    Logger.critical("onCharacteristicNotify(): Unexpected error during parsing command response: ${exception.message}")
                    return
                }

                val responseMap = mutableMapOf<String, Any>(
                    Pair("commandType", packet.rawPacketTypeId),
                    Pair("commandOperation", packet.rawPacketNameId),
                    Pair("acknowledgementStatus", packet.status.code),
                    Pair("payload", commandReturnMap)
                )

                // Both run before onSuccess, so callers and sendTelemetryIfPossible already see
                // the captured values.
                setDeviceInfoIfPossible(packet, responseMap)
                setDeviceDeltaTimeIfPossible(packet, responseMap)
                // A missing or non-Int remainingLogCount counts as 0 and ends flush mode.
                // Otherwise, with a non-zero request count, 5 remaining logs give expectedLogs =
                // min(0xFFFF, 5) = 5 and totalLogs = 5.
                if (packet.packetTypeId == PacketTypeId.CONFIGURATION_COMMAND
                    && packet.configPacketNameId == ConfigPacketNameId.TRIGGER_LOG_FLUSH) {
                    val remainingLogs = commandReturnMap["remainingLogCount"] as? Int ?: 0
                    Logger.debug("Remaining logs $remainingLogs")
                    when {
                        remainingLogs == 0 -> clearLogFlushMode(LogFlushCancellationReason.NoMoreLogs)
                        logFlushRequestCount == 0u -> {}
                        else ->  setLogFlushParameters(0xFFFFu, remainingLogs.toUInt())
                    }
                }
                Logger.debug("Command response: $responseMap")
                callbacks?.onSuccess(returnValue = responseMap)
            }
        }
    }

    /**
     * Set at most once. Protocol 1 gives DeviceInfo and protocol 2 gives DeviceInfoP2; any other
     * version leaves it null. Only DeviceInfoP2 lets startLogFlushTimer arm.
     */
    private fun setDeviceInfoIfPossible(
            packet: IncomingPacket,
            response: Map<String, Any>
    ) {
        Logger.trace("EngineDevice::setDeviceInfoIfPossible()")
        if (deviceInfo.get() != null) return

        if (packet.packetTypeId == PacketTypeId.CONFIGURATION_COMMAND &&
            packet.configPacketNameId == ConfigPacketNameId.GET_DEVICE_INFO
        ) {
            when (packet.protocolVersion) {
                1 -> deviceInfo.set(DeviceInfo.fromResponseMap(response))
                2 -> deviceInfo.set(DeviceInfoP2.fromResponseMap(response))
            }
        }
    }

    /**
     * Set at most once, from a GET_CLOCK response. The delta is phone minus device seconds: a
     * phone time of 1000 and a device time of 940 give 60. Protocol 1 reads a DateTime2 from the
     * response; later versions read secondsSinceDE from the payload as a Long.
     */
    private fun setDeviceDeltaTimeIfPossible(
            packet: IncomingPacket,
            response: Map<String, Any>
    ) {
        Logger.trace("EngineDevice::setDeviceDeltaTimeIfPossible()")
        if (deviceDeltaTime.get() != null) return

        if (packet.packetTypeId == PacketTypeId.CONFIGURATION_COMMAND &&
            packet.configPacketNameId == ConfigPacketNameId.GET_CLOCK
        ) {
            // The delta uses this single reading; the extra now() calls below are for logging
            // only.
            val nowDateTime = LocalDateTime.now(ZoneOffset.UTC)
            val phoneTime = nowDateTime.toUnixEpochUTCTimestamp()
            Logger.debug("Getting the device delta time")
            Logger.debug("Phone time:  ${LocalDateTime.now()}")
            Logger.debug("Phone time UTC: ${LocalDateTime.now(ZoneOffset.UTC)}")
            Logger.debug("Phone time UTC secs: $phoneTime")
            val currentDeviceTime = if (packet.protocolVersion == 1) {
                DateTime2.fromResponseMap(response).toDate().toUnixEpochUTCTimestamp()

            } else {
                ((response["payload"]) as Map<String, Any?>)["secondsSinceDE"] as Long
            }
            Logger.debug("Device time secs: $currentDeviceTime")
            val deltaTime =  phoneTime - currentDeviceTime
            Logger.debug("Delta seconds: $deltaTime")
            deviceDeltaTime.set(deltaTime)
        }
    }

    /**
     * Parses once, then routes by characteristic. On asynchronous data, an unparsable packet is
     * answered only when device info is known, non-log packets are logged, and log events go to
     * handleEvent. On command response, unparsable packets are dropped, realtime events go to
     * handleEvent, and every other type is handled as a command response.
     */
    internal fun onCharacteristicNotify( characteristic: BluetoothGattCharacteristic) {
        val uuid = characteristic.uuid
        Logger.debug("$uuid notifies: ${Utils.bytesToPrettyHex(characteristic.value!!)}")
        val packet = try {
            IncomingPacket.create(characteristic.value!!)
        } catch (exception: Exception) {
            val reason = if (exception is EngineException)
                exception.errorPair.toString()
            else
                exception.message
            Logger.critical("onCharacteristicNotify(): error during parsing incoming packet: $reason")
            null
        }

        when (uuid) {
            ASYNCHRONOUS_DATA_CHARACTERISTIC_UUID -> {
                Logger.debug("AsyncData notifies: ${Utils.bytesToPrettyHex(characteristic.value!!)}")
                if (packet == null) {
                    // Malformed packets are only answered once device info is known.
                    if (deviceInfo.get() != null) {
                        handleMalformedAsyncEvent(characteristic.value)
                    }
                } else {
                    if (packet.packetTypeId != PacketTypeId.ASYNCHRONOUS_LOG_EVENT) {
                        Logger.critical(
                            "onCharacteristicNotify(): unexpected " +
                                    "AsyncData characteristic packetTypeId: ${packet.packetTypeId}"
                        )
                    } else {
                        handleEvent(packet)
                    }
                }
            }

            COMMAND_RESPONSE_CHARACTERISTIC_UUID -> {
                Logger.debug("CommandData notifies: ${Utils.bytesToPrettyHex(characteristic.value!!)}")
                // Stop processing if packet is corrupted.
                if (packet == null) {
                    Logger.critical("Malformed command data response arrived.")
                    return
                } else if (packet.packetTypeId != PacketTypeId.REALTIME_DEVICE_EVENT) {
                    handleCommandResponse(packet)
                } else {
                    handleEvent(packet)
                }
            }
            else -> Logger.critical("Unexpected notification from: ${characteristic.uuid}")
        }
    }

    val emittedAddress get() = systemDevice.emittedAddress

    fun getDeviceInfo(): DeviceInfo? = deviceInfo.get()

    /**
     * When the runtime option is set, sendLogFlush never sends, whether called by the timer or for
     * a follow-up batch.
     */
    fun checkNoAutoTLF(): Boolean = RuntimeConfig.getOption("noAutoTLF")

    /**
     * Skipped when auto flush is disabled or a flush is already running. Flush mode is entered
     * only later, when handleCommandResponse processes the TLF response; these callbacks only log.
     */
    fun sendLogFlush() {
        Logger.trace("EngineDevice::sendLogFlush()")

        Logger.debug("[TLF] Sending log flush command")

        if (checkNoAutoTLF()) {
            Logger.debug("[TLF] Auto log flush disabled")
            return
        }

        if (inLogFlushMode()) {
            Logger.debug("[TLF] In log flush mode, avoiding another log flush")
            return
        }

        sendCommand(
            command = OutgoingPacket.parseCommand(commandMap = createSendTLFCommandMap()),
            timeoutMS = SEND_TLF_INTERNAL_SEND_TIMEOUT_MS,
            object: CommandSendCallbacks() {
                override fun onSuccess(returnValue: Map<String,Any>) {
                    Logger.info("[TLF] Log flush initiation was successful ${returnValue["payload"]}")
                }

                override fun onError(error: ErrorPair) {
                    Logger.info("[TLF] Log flush initiation failed. Reason: ${error.message}")
                }
            }
        )
    }

    /**
     * parseCommand turns this map into the outgoing packet. Its requestCount equals the
     * requestedLogs value that handleCommandResponse passes to setLogFlushParameters.
     */
    private fun createSendTLFCommandMap() = CommandMap(WritableNativeMap().apply {
        val tlfPayload = WritableNativeMap().apply {
            putInt("requestCount", 0xFFFF)
        }
        putInt("packetTypeId", 0x00)
        putInt("packetNameId", 0x92)
        putMap("payload", tlfPayload)
    })

    /**
     * Safe to call repeatedly. It always cancels the pending timer and resets mode, expected
     * count, timestamp and request count, but leaves totalLogs as it was.
     */
    fun clearLogFlushMode(reason: LogFlushCancellationReason) {
        Logger.trace("EngineDevice::clearLogFlushMode()")
        if (logFlushMode) {
            Logger.debug("[TLF] Clear log flush mode, reason: ${reason.description}")
        }
        cancelLogFlushTimer()
        logFlushMode = false
        expectedLogs = 0u
        asyncLogTime = 0
        logFlushRequestCount = 0u
    }

    fun inLogFlushMode(): Boolean {
        Logger.trace("EngineDevice::inLogFlushMode()")
        return logFlushMode
    }

    /**
     * expectedLogs takes the smaller of the two counts, totalLogs takes the available count, and
     * the timestamp starts the MAX_LOG_INTERVAL window for the first log.
     */
    private fun setLogFlushParameters(requestedLogs: UInt, availableLogs: UInt) {
        Logger.trace("EngineDevice::setLogFlushParameters()")
        Logger.debug("[TLF] Available logs: $availableLogs")
        logFlushMode = true
        expectedLogs = if (requestedLogs > availableLogs)
            availableLogs
        else
            requestedLogs

        totalLogs = availableLogs
        asyncLogTime = System.currentTimeMillis()
    }

    /**
     * Called after each accepted log acknowledgement in flush mode. With requested 2 and available
     * 5, two logs leave expected 0 and total 3, so flush mode is cleared and sendLogFlush is
     * called at once, without the timer.
     */
    private fun updateLogFlushParameters() {
        Logger.trace("EngineDevice::updateLogFlushParameters()")
        asyncLogTime = System.currentTimeMillis()
        expectedLogs -= 1u
        totalLogs -= 1u
        Logger.debug("[TLF] Expected logs: $expectedLogs")
        Logger.debug("[TLF] Total logs: $totalLogs")
        if (expectedLogs == 0u) {
            Logger.debug("[TLF] No more logs to receive in this batch")
            val needToGetMore = deviceHasLogs()
            clearLogFlushMode(LogFlushCancellationReason.NoMoreLogs)
            if (needToGetMore) {
                Logger.debug("[TLF] Need to get more logs: $needToGetMore")
                sendLogFlush()
            }
        }
    }

    /**
     * The pending timer is cancelled before the checks, so even a call that returns early removes
     * an already scheduled flush. Repeated calls restart the TLF_DELAY.
     */
    fun startLogFlushTimer() {
        Logger.trace("EngineDevice::startLogFlushTimer()")
        Logger.debug("[TLF] Starting log flush timer")
        cancelLogFlushTimer()

        if (firmwareUpdateAvailable && !wasBonded()) {
            Logger.debug("[TLF] Firmware update available during pairing, log flush disabled for current session (Android)")
            return
        }
        // Devices whose info is missing or not DeviceInfoP2 never get an automatic flush.
        if (getDeviceInfo() !is DeviceInfoP2) { return }

        timeoutHandler.sendEmptyMessageDelayed(DO_TLF, TLF_DELAY)
    }

    private fun cancelLogFlushTimer() {
        timeoutHandler.removeMessages(DO_TLF)
    }

    /**
     * Based on totalLogs, which clearLogFlushMode does not reset, so it reports the last known
     * remaining count even after flush mode ends.
     */
    private fun deviceHasLogs(): Boolean {
        return totalLogs != 0u
    }

}
