package com.telnonex.scd

import org.json.JSONException

/**
 * A callback implemented to notify the consumer of asynchronous events resulting from the Engine's connection to a
 * Lumispa or Body iO Device. These events can be raised at any point once the connection was established successfully
 * and will not be raised in reaction to a Device action like offloading Find Me device or the offloading Realtime Event
 */
interface EngineEventsEmitter {
    /**
     * Called when a new Lumispa or Body iO Device is discovered during a Scan.
     *
     */
    fun onDeviceDiscovered(deviceName: String, deviceAddress: String,isDFUMode: Boolean)

    //Called during a Normal Firmware Update or an Intermitent Firmware Update while the firmware file is being asynchronously downloaded. Represents the progress of the file download.
    fun onFirmwareUpdateProgress(deviceAddress: String, progressPercentage: UInt)

    //Called during a Firmware Update while the firmware file is being uploaded to the Device. Represents the progress of the file upload.
    fun onFileTransferProgress(deviceName: String, deviceAddress: String, progressPercentage: UInt)

    //Called during a Normal Firmware Update while the Engine is downloading the latest firmware.
    fun onFirmwareUpdateAvailable(deviceAddress: String, version: String)

    //Called at the completion of a Logged Event Transfer on a Lumispa Devicce when there is one or more dangling Logged Event due to the Unique ID having changed.
    @Throws(JSONException::class)
    fun onAsynchronousLogEvent(event: Map<String, Any>)

    //Called when the Engine receives a Realtime Device Event Notification from the Device
    @Throws(JSONException::class)
    fun onRealtimeDeviceEvent(event: Map<String, Any>)

    //Called when a JWT used previously is proven invalid
    fun onJWTInvalidated()

    fun onAutoTLFStatusChanged(deviceName: String, deviceAddress: String, autoTLFOff: Boolean)
}
