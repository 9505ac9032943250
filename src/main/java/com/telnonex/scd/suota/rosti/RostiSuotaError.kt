/*
 * Fixed-message error codes for Rosti update failures that the DFU library itself does not report.
 */
package com.telnonex.scd.suota.rosti

enum class RostiSuotaError(val message: String) {
    DISCONNECTION_ERROR("Session closing before firmware update failed"),
    DFU_ABORTED("Rosti DFU was aborted either by user or client device"),
    TEMP_FILE_CREATION_ERROR("Offloading firmware bytes to temporary file failed")

}
