/*
 * Runs a firmware update on a Rosti device through the Nordic DFU library. start records a start
 * telemetry event and disconnects the device through the engine's Bluetooth manager. Once that
 * succeeds, startUpdate registers a progress listener, writes the firmware bytes to a temporary
 * file and launches RostiDfuService on it. The listener forwards progress and sends completion,
 * abort and errors to onSuccess or onError, and both of those unregister the listener, report the
 * outcome, delete the file and cancel the timer. A main-thread handler acts as a one-second timer
 * that calls connect if the library reports connecting but the DFU process has not started.
 */
package com.telnonex.scd.suota.rosti

import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.telnonex.Logger
import com.telnonex.ResultCallbacks
import com.telnonex.scd.EngineBluetoothManager
import com.telnonex.scd.EngineDevice
import com.telnonex.scd.EngineEventsEmitter
import com.telnonex.scd.ErrorPair
import com.telnonex.scd.FirmwareUpdateService
import com.telnonex.scd.protocol.OdmCode
import com.telnonex.scd.suota.FirmwareUpdateCallbacks
import com.telnonex.scd.suota.FirmwareUpdater
import com.telnonex.scd.telemetry.AppEventHelper
import java.io.File
import no.nordicsemi.android.dfu.DfuBaseService
import no.nordicsemi.android.dfu.DfuProgressListener
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter
import no.nordicsemi.android.dfu.DfuServiceInitiator
import no.nordicsemi.android.dfu.DfuServiceListenerHelper

class RostiFirmwareUpdater (
    engineBluetoothManager: EngineBluetoothManager,
    targetDevice: EngineDevice,
    context: Context,
    engineEventsEmitter: EngineEventsEmitter,
    firmwareBytes: ByteArray
) : FirmwareUpdater(engineBluetoothManager,
    targetDevice,
    context,
    engineEventsEmitter,
    firmwareBytes){

    /**
     * Temporary copy of firmwareBytes handed to the DFU library by URI; set in startUpdate and
     * deleted by removeTempFile in either ending.
     */
    private var firmwareFile : File? = null

    /**
     * The DFU itself begins only in the disconnect's onSuccess; a failed disconnect ends the
     * update before any listener is registered or any file is written.
     */
    override fun start(callbacks: FirmwareUpdateCallbacks) {
        this.callbacks = callbacks
        // The lowercased Bluetooth address is the key for the firmware metadata lookup; a missing
        // entry throws here because of the non-null assertion.
        val deviceId = targetDevice.systemDevice.device.address.lowercase()
        val metaData = FirmwareUpdateService.getFirmwareMetaData(deviceId)!!
        // Old version parts come from deviceInfo, each narrowed to a byte and then widened, so 257
        // would become 1; new parts come from the metadata. deviceInfo and productDeviceId must
        // already be set or this throws.
        firmwareEvent = AppEventHelper.getFirmwareStartEventBody(prodDevId = targetDevice.productDeviceId.get()!!.toUInt(),
            odmId = OdmCode.ROSTI.ordinal.toUInt(),
            old_maj = deviceInfo!!.majorVersion.toUByte().toUInt(),
            old_min = deviceInfo!!.minorVersion.toUByte().toUInt(),
            old_rev = deviceInfo!!.patchVersion.toUByte().toUInt(),
            isDFU = false,
            new_maj = metaData.fwMajor,
            new_min = metaData.fwMinor,
            new_rev = metaData.fwRev)

        // Clears any pending reconnect message before the start event is sent.
        stopTimer()
        eventStart(firmwareEvent)

        engineBluetoothManager.disconnect(targetDevice, object : ResultCallbacks(){
            override fun onError(error: ErrorPair) {
                Logger.critical("Rosti disconnection before update failed. Message: $error")
                failureDisconnectEnding(RostiSuotaError.DISCONNECTION_ERROR)
            }

            override fun onSuccess() {
                startUpdate()
            }
        })
    }

    private fun startUpdate(){
        Logger.debug("RostiFirmwareUpdater::startUpdate()")
        val device = targetDevice.systemDevice.device

        // Registered before the service starts so that early events reach the listener; every
        // ending path unregisters it again.
        DfuServiceListenerHelper.registerProgressListener(appContext, progressListener)
        // Keeps the bond, sets a 400 ms prepare-data-object delay and allows the buttonless
        // service in secure DFU.
        val starter = DfuServiceInitiator(device.address)
            .setKeepBond(true)
            .setPrepareDataObjectDelay(400L)
            .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true)
        try {
            // The initiator takes a URI rather than bytes, so the firmware goes into a file in the
            // cache directory first; a create or write failure ends the update through
            // failureEnding.
            firmwareFile = File.createTempFile("DeviceFirmware", ".bin", appContext.cacheDir)
            firmwareFile!!.appendBytes(firmwareBytes)
        } catch (e: Exception) {
            // No DFU has started at this point, so only the listener needs removing.
            DfuServiceListenerHelper.unregisterProgressListener(appContext, progressListener)
            failureEnding(RostiSuotaError.TEMP_FILE_CREATION_ERROR)
            return
        }
        // The file is handed to the library as a zip package.
        starter.setZip(Uri.fromFile(firmwareFile))
        // From here on, results arrive only through progressListener.
        starter.start(appContext, RostiDfuService::class.java)
    }

    /**
     * Called from onDfuCompleted; it matches onError, so both endings release the listener, the
     * temp file and the timer.
     */
    private fun onSuccess() {
        Logger.debug("RostiFirmwareUpdater::onSuccess()")
        DfuServiceListenerHelper.unregisterProgressListener(appContext, progressListener)
        successEnding(targetDevice.systemDevice)
        removeTempFile()
        stopTimer()
    }

    /**
     * Shared failure ending for aborts and library errors, taking either the enum-based or the
     * formatted-string ErrorPair.
     */
    private fun onError(error: ErrorPair) {
        Logger.debug("RostiFirmwareUpdater::onError() ${error.message}")
        DfuServiceListenerHelper.unregisterProgressListener(appContext, progressListener)
        failureEnding(error)
        removeTempFile()
        stopTimer()
    }

    /**
     * Delete failures, including a null file, are only logged, so they never change the outcome
     * that has already been reported.
     */
    private fun removeTempFile(){
        try {
            firmwareFile!!.delete()
        } catch (e: Exception){
            Logger.critical("Removal of Rosti firmware temporary file error: ${e.message}")
        }
    }


    /**
     * Runs on the main looper; only messages tagged HANDLER_ID trigger connect, and the timer
     * methods post or remove only that tag.
     */
    private val connectionHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == Companion.HANDLER_ID) {
                Logger.debug("RostiFirmwareUpdater::handleMessage")
                connect()
            }
        }
    }
    /**
     * Restarts rather than stacks: connect fires 1000 ms after the latest call, not once for every
     * call.
     */
    private fun startTimer(){
        stopTimer()
        Logger.debug("RostiFirmwareUpdater::startTimer()")
        connectionHandler.sendEmptyMessageDelayed(Companion.HANDLER_ID, Companion.HANDLER_DELAY)
    }
    private fun stopTimer(){
        Logger.debug("RostiFirmwareUpdater::stopTimer()")
        connectionHandler.removeMessages(Companion.HANDLER_ID)
    }

    /**
     * Fallback connection attempt fired by the timer; its result is only logged and does not end
     * the update.
     */
    private fun connect(){
        Logger.debug("RostiFirmwareUpdater::connect()")
        targetDevice.systemDevice.connect(object : ResultCallbacks(){
            override fun onSuccess() {
                Logger.debug("DfuProgressListener::")
            }

            override fun onError(error: ErrorPair) {
                Logger.debug("DfuProgressListener::")
            }
        })
    }


    /**
     * Bridges DFU library events to this updater; events it does not override fall back to the
     * adapter's empty defaults.
     */
    private val progressListener: DfuProgressListener = object : DfuProgressListenerAdapter() {

        override fun onDeviceConnecting(deviceAddress: String) {
            Logger.debug("DfuProgressListener::onDeviceConnecting($deviceAddress)")
            // Arms the timer: if onDfuProcessStarting does not follow within a second, connect is
            // attempted on the device.
            startTimer()
        }

        override fun onDfuProcessStarting(deviceAddress: String) {
            Logger.debug("DfuProgressListener::onDfuProcessStarting($deviceAddress)")
            stopTimer()
        }

        override fun onEnablingDfuMode(deviceAddress: String) {
            Logger.debug("DfuProgressListener::onEnablingDfuMode($deviceAddress)")
        }

        override fun onFirmwareValidating(deviceAddress: String) {
            Logger.debug("DfuProgressListener::onFirmwareValidating($deviceAddress)")
        }
        override fun onDeviceDisconnecting(deviceAddress: String) {
            Logger.debug("DfuProgressListener::onDeviceDisconnecting($deviceAddress)")
        }
        override fun onDfuCompleted(deviceAddress: String) {
            Logger.debug("DfuProgressListener::onDfuCompleted($deviceAddress)")
            // onSuccess runs at once, while the DFU service's notification is cancelled 200 ms
            // later on the main thread.
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancel(DfuBaseService.NOTIFICATION_ID)
            }, 200)

            this@RostiFirmwareUpdater.onSuccess()
        }
        override fun onDfuAborted(deviceAddress: String) {
            Logger.debug("DfuProgressListener::onDfuAborted($deviceAddress)")
            // onError stops the timer again; removing messages when none are pending does nothing.
            stopTimer()
            this@RostiFirmwareUpdater.onError(ErrorPair(RostiSuotaError.DFU_ABORTED))
        }
        override fun onProgressChanged(
            deviceAddress: String,
            percent: Int,
            speed: Float,
            avgSpeed: Float,
            currentPart: Int,
            partsTotal: Int
        ) {
            Logger.debug("DfuProgressListener::onProgressChanged($deviceAddress, $percent, $speed, $avgSpeed, $currentPart, $partsTotal)")
            // Only the percent reaches the caller; speeds and part counts are only logged.
            callbacks.onProgress(percent.toUInt())
        }
        override fun onError(
            deviceAddress: String,
            error: Int,
            errorType: Int,
            message: String
        ) {
            // The library's error number, type and message are folded into the text under the code
            // ROSTI_DFU_ERROR.
            this@RostiFirmwareUpdater.onError(ErrorPair("ROSTI_DFU_ERROR", "Rosti update failed. Details: " +
                    "($error, $errorType, $message)"))
            stopTimer()
        }
    }

    companion object {
        /**
         * Message tag that identifies the reconnect timer inside connectionHandler.
         */
        private const val HANDLER_ID = 193
        /**
         * Delay in milliseconds between onDeviceConnecting and the fallback connect.
         */
        private const val HANDLER_DELAY = 1000L
    }
}
