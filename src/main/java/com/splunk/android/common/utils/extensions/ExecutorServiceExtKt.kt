package com.splunk.android.common.utils.extensions

import com.splunk.android.common.logger.Logger
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException

/**
 * Submits the block, logging instead of throwing when the executor is shut down or the block fails.
 */
fun ExecutorService.safeSubmit(block: () -> Unit): Future<*>? {
    return try {
        submit {
            try {
                block()
            } catch (e: Exception) {
                Logger.d(TAG, "safeSubmit() task failed", e)
            }
        }
    } catch (e: RejectedExecutionException) {
        Logger.d(TAG, "safeSubmit() rejected", e)
        null
    }
}

private const val TAG = "ExecutorServiceExt"
