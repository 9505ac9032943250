/*
 * Runs the Nordic DFU transfer for the Rosti as a service whose notification opens
 * RostiNotificationActivity, with library debug logging off.
 */
package com.telnonex.scd.suota.rosti

import android.app.Activity
import no.nordicsemi.android.dfu.DfuBaseService
import no.nordicsemi.android.dfu.DfuServiceInitiator

/**
 * Foreground service that performs the DFU against the Rosti.
 */
class RostiDfuService : DfuBaseService() {

    override fun isDebug(): Boolean = false

    override fun getNotificationTarget(): Class<out Activity> = RostiNotificationActivity::class.java

    override fun onCreate() {
        super.onCreate()
        // The channel is created on each service creation, before the service posts any DFU
        // notification.
        DfuServiceInitiator.createDfuNotificationChannel(this)
    }
}
