/*
 * Finds the activity behind a context, which may be wrapped, to decide whether screen orientation
 * can change, and reads the default display from the window service.
 */
package com.splunk.android.instrumentation.recording.interactions

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.view.Display
import android.view.WindowManager

internal object ContextUtils {

    /**
     * Orientation is tracked for activities only, and not for those locked to one orientation.
     */
    fun canTrackOrientation(context: Context): Boolean {
        // A context with no activity underneath, such as the application context, is never
        // tracked.
        val activity = context.findActivity() ?: return false
        return when (activity.requestedOrientation) {
            // These fixed values keep the screen from rotating; any other value, including
            // unspecified and sensor-driven ones, counts as trackable.
            ActivityInfo.SCREEN_ORIENTATION_LOCKED,
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> false
            else -> true
        }
    }

    @Suppress("DEPRECATION")
    fun getDisplay(context: Context): Display =
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay

    /**
     * Follows baseContext links until an Activity turns up, and gives null once the chain reaches
     * a context that is not a ContextWrapper.
     */
    private fun Context.findActivity(): Activity? {
        var context: Context? = this
        while (context is ContextWrapper) {
            if (context is Activity) return context
            context = context.baseContext
        }
        return null
    }
}
