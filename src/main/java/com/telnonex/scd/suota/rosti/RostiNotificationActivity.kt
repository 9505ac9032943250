package com.telnonex.scd.suota.rosti

import android.app.Activity
import android.os.Bundle

/**
 * Opened by a tap on the DFU notification: brings the app forward and closes itself.
 */
class RostiNotificationActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Started alone (the app was not running), it launches the app; otherwise the app's task
        // is already below it.
        if (isTaskRoot) {
            packageManager.getLaunchIntentForPackage(packageName)?.let { startActivity(it) }
        }
        finish()
    }
}
