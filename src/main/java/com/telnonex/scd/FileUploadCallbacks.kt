/*
 * Adds upload progress and auto-TLF status hooks, keyed by device name and address, to
 * ResultCallbacks.
 */
package com.telnonex.scd

import com.telnonex.ResultCallbacks

abstract class FileUploadCallbacks : ResultCallbacks() {
    abstract fun onProgress(deviceName: String, deviceAddress: String, progress: UInt)
    abstract fun onAutoTLFStatusChanged(deviceName: String, deviceAddress: String, autoTLFOff: Boolean)
}
