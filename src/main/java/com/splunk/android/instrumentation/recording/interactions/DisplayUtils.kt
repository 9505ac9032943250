package com.splunk.android.instrumentation.recording.interactions

import android.graphics.Point
import android.view.Display

internal object DisplayUtils {

    /**
     * The full size of the display in pixels at its current rotation.
     */
    @Suppress("DEPRECATION")
    fun getSize(display: Display): Point = Point().also { display.getRealSize(it) }
}
