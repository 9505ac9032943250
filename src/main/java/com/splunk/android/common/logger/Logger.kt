package com.splunk.android.common.logger

import android.util.Log

/**
 * Debug log of the agent, written to logcat.
 */
object Logger {

    fun d(tag: String, message: String, throwable: Throwable? = null) {
        Log.d(tag, message, throwable)
    }

    inline fun d(tag: String, message: () -> String) {
        Log.d(tag, message())
    }
}
