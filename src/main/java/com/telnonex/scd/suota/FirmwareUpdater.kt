/*
 * Base for firmware updates that also reports each run to cloud telemetry. eventStart stamps
 * firmwareStart and sends the start event. Each ending method sends a finish event built from
 * firmwareEvent, the elapsed seconds, a status and a message, and only then passes the result to
 * callbacks. callbacks must be assigned before any ending method runs, or the lateinit read
 * throws.
 */
package com.telnonex.scd.suota

import android.content.Context

import com.telnonex.scd.EngineBluetoothManager
import com.telnonex.scd.EngineDevice
import com.telnonex.scd.EngineEventsEmitter
import com.telnonex.scd.ErrorPair
import com.telnonex.scd.protocol.types.DeviceInfo
import com.telnonex.scd.suota.flex.FlexSuotaError
import com.telnonex.scd.suota.rosti.RostiSuotaError
import com.telnonex.scd.telemetry.AppEventHelper
import com.telnonex.system.SystemBluetoothDevice

import org.json.JSONObject

/**
 * Base class that performs firmware updates
 */
@Suppress("MemberVisibilityCanBePrivate")
abstract class FirmwareUpdater(
    protected val engineBluetoothManager: EngineBluetoothManager,
    protected val targetDevice: EngineDevice,
    appContext: Context,
    protected val engineEventsEmitter: EngineEventsEmitter,
    protected val firmwareBytes: ByteArray,
    protected val deviceInfo: DeviceInfo? = targetDevice.getDeviceInfo() //cache
) {
    /**
     * Epoch milliseconds set by eventStart; while it is still 0, getDuration counts from the
     * epoch.
     */
    var firmwareStart = 0L
    protected var appContext = appContext
    /**
     * Base body for the finish event; whatever fields it holds when an ending runs are passed to
     * getFirmwareFinishEventBody.
     */
    var firmwareEvent = JSONObject()

    lateinit var callbacks: FirmwareUpdateCallbacks

    /**
     * Starts an update
     * @param callbacks for this upload
     */
    abstract fun start(callbacks: FirmwareUpdateCallbacks)

    protected fun eventStart(firmwareEvent: JSONObject) {
        firmwareStart = System.currentTimeMillis()
        engineBluetoothManager.getTelemetryManager().sendEventToCloud(firmwareEvent)
    }

    /**
     * Disconnect endings report FAILURE_BLUETOOTH_LOST instead of FAILURE_UNKNOWN; like every
     * ending, they send telemetry before notifying callbacks.
     */
    protected fun failureDisconnectEnding(error: FlexSuotaError) {
        sendEndEvent(AppEventHelper.FAILURE_BLUETOOTH_LOST, error.message)
        callbacks.onError(error)
    }

    fun failureEnding(error: FlexSuotaError) {
        sendEndEvent(AppEventHelper.FAILURE_UNKNOWN, error.message)
        callbacks.onError(error)
    }

    protected fun failureEnding(error: ErrorPair) {
        sendEndEvent(AppEventHelper.FAILURE_UNKNOWN, error.message)
        callbacks.onError(error)
    }

    protected fun failureDisconnectEnding(error: RostiSuotaError) {
        sendEndEvent(AppEventHelper.FAILURE_BLUETOOTH_LOST, error.message)
        callbacks.onError(error)
    }

    protected fun failureEnding(error: RostiSuotaError) {
        sendEndEvent(AppEventHelper.FAILURE_UNKNOWN, error.message)
        callbacks.onError(error)
    }

    protected fun successEnding(rediscoveredDevice: SystemBluetoothDevice) {
        sendEndEvent(AppEventHelper.SUCCESS, "Success")
        callbacks.onSuccess(rediscoveredDevice)
    }

    private fun sendEndEvent(status: UInt, message: String) {
        val firmwareFinishEvent =
            AppEventHelper.getFirmwareFinishEventBody(firmwareEvent, getDuration(), status, message)
        engineBluetoothManager.getTelemetryManager().sendEventToCloud(firmwareFinishEvent)
    }

    private fun getDuration(): UInt {
        // Whole seconds, truncated by integer division: 2,999 ms elapsed gives 2.
        return ((System.currentTimeMillis() - firmwareStart)/1_000).toUInt()
    }
}
