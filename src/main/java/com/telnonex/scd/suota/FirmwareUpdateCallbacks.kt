package com.telnonex.scd.suota

import com.telnonex.scd.ErrorPair
import com.telnonex.scd.suota.flex.FlexSuotaError
import com.telnonex.scd.suota.rosti.RostiSuotaError
import com.telnonex.system.SystemBluetoothDevice

/**
 * Callbacks passed to [FirmwareUpdater]
 */
abstract class FirmwareUpdateCallbacks() {
    /**
     * Called when the update has finished successfully
     */
    abstract fun onSuccess(device: SystemBluetoothDevice)

    /**
     * Updates progress information
     * @param progress - current progress value
     */
    abstract fun onProgress(progress: UInt)

    /**
     * Update has failed
     */
    abstract fun onError(error: ErrorPair)

    /**
     * These wrap module-specific errors in ErrorPair, so subclasses implement only the abstract
     * onError(ErrorPair).
     */
    fun onError(error: RostiSuotaError) {
        onError(ErrorPair(error))
    }

    fun onError(error: FlexSuotaError) {
        onError(ErrorPair(error))
    }
}
