/*
 * Process-wide holder passing the updater and callbacks to FlexFirmwareWorker, created lazily with
 * volatile double-checked locking.
 */
package com.telnonex.scd.suota.flex

import com.telnonex.scd.suota.FirmwareUpdateCallbacks

class FlexUpdateContext {
    var updater: FlexFirmwareUpdater? = null
    var callbacks: FirmwareUpdateCallbacks? = null

    companion object {
        @Volatile
        private var instance: FlexUpdateContext? = null

        fun getInstance(): FlexUpdateContext {
            return instance ?: synchronized(this) {
                instance ?: FlexUpdateContext().also { instance = it }
            }
        }
    }

    fun clear() {
        updater = null
        callbacks = null
    }
}
