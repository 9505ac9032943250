package com.splunk.android.instrumentation.recording.interactions

import android.content.ComponentCallbacks
import android.content.res.Configuration

/**
 * A configuration change is a settled orientation: it is reported at once, replacing any sensor
 * change still waiting out its debounce.
 */
internal class OrientationConfigCallbacks(
    private val tracker: OrientationTracker
) : ComponentCallbacks {

    override fun onConfigurationChanged(newConfig: Configuration) {
        with(tracker) {
            orientation = newConfig.orientation.toOrientation()
            handler.removeCallbacks(dispatchRunnable)
            dispatchRunnable.run()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onLowMemory() = Unit
}
