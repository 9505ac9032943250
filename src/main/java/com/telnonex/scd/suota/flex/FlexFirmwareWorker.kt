/*
 * Runs the Flex firmware update held in the FlexUpdateContext singleton as WorkManager work. It
 * forwards progress, success and error to the stored callbacks and suspends until success or error
 * arrives.
 */
package com.telnonex.scd.suota.flex

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.telnonex.scd.ErrorPair
import com.telnonex.scd.suota.FirmwareUpdateCallbacks
import com.telnonex.system.SystemBluetoothDevice
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class FlexFirmwareWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val instance = FlexUpdateContext.getInstance()
        val updater = instance.updater
        val callbacks = instance.callbacks

        // Resumed once by onSuccess or onError; onProgress only forwards.
        suspendCoroutine { continuation ->
            updater?.start(object : FirmwareUpdateCallbacks() {
                override fun onSuccess(device: SystemBluetoothDevice) {
                    callbacks?.onSuccess(device)
                    continuation.resume(Unit)
                    // Clearing after resume drops the shared updater and callbacks so the next
                    // update must set them again.
                    instance.clear()
                }

                override fun onProgress(progress: UInt) {
                    callbacks?.onProgress(progress)
                }

                override fun onError(error: ErrorPair) {
                    callbacks?.onError(error)
                    continuation.resume(Unit)
                    instance.clear()
                }
            })
        }

        // Success is returned even after onError; the outcome reaches callers only through the
        // callbacks.
        return Result.success()
    }
}
