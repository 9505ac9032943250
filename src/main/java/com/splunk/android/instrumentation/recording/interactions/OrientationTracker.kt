/*
 * Reports device orientation to the listener as interactions. The activity configuration supplies
 * an immediate first value, and after that a sensor listener sorts tilt angles into portrait or
 * landscape. Sensor changes are written to the shared orientation field and dispatched through a
 * main-looper handler one second later, and each new change cancels the pending post. Dispatch
 * compares against the last value sent, so an unchanged orientation is never reported twice.
 * startTracking creates and enables the sensor, so it must run before any sensor events arrive.
 */
package com.splunk.android.instrumentation.recording.interactions

import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.view.OrientationEventListener
import android.view.Surface
import android.view.View
import com.splunk.android.common.utils.extensions.getActivity
import com.splunk.android.instrumentation.recording.interactions.model.Interaction

internal class OrientationTracker(
    listener: Interactions.InteractionCallback
) : InteractionDetector(listener) {

    /**
     * Delays and cancels the dispatches that come from the sensor; the first dispatch in
     * startTracking bypasses this handler and runs on the caller's thread.
     */
    internal val handler = Handler(Looper.getMainLooper())
    internal val dispatchRunnable = Runnable {
        dispatchOrientation(listener)
    }
    /**
     * Registered on the application context once, together with the first sensor created.
     */
    private val configCallbacks = OrientationConfigCallbacks(this)

    override fun startTracking(rootView: View) {
        val context = rootView.context
        if (ContextUtils.canTrackOrientation(context)) {
            // The tracker takes its starting value from the configuration only when nothing is
            // known yet, so later calls keep the value that came from the sensor.
            if (orientation == null) {
                val config = rootView.getActivity()?.resources?.configuration
                val newOrientation = config?.orientation?.toOrientation()
                if (newOrientation != null) {
                    orientation = newOrientation
                    dispatchRunnable.run()
                }
            }

            // The sensor field is set even when the sensor cannot detect orientation, so the check
            // and the callback registration happen only once.
            if (sensor == null) {
                val appContext = context.applicationContext
                val newSensor = OrientationSensor(appContext)
                if (newSensor.canDetectOrientation()) {
                    val display = ContextUtils.getDisplay(context)
                    val size = DisplayUtils.getSize(display)
                    // True when the device's natural (rotation 0) orientation is landscape.
                    isNaturalLandscape = when (display.rotation) {
                        // For example, rotation 0 on a 2560x1600 display gives true, and rotation
                        // 90 on a 1080x2340 display also gives true, because that rotated screen
                        // is taller than it is wide.
                        Surface.ROTATION_0, Surface.ROTATION_180 -> size.x > size.y
                        Surface.ROTATION_90, Surface.ROTATION_270 -> size.y > size.x
                        else -> false
                    }
                    newSensor.enable()
                }
                appContext.registerComponentCallbacks(configCallbacks)
                sensor = newSensor
            }
        }
    }

    private fun dispatchOrientation(
        listener: OnInteractionListener
    ) {
        // Null means no orientation is known yet. A value equal to lastOrientation means a
        // debounced change settled back, so nothing is sent.
        val currentOrientation = orientation ?: return
        if (currentOrientation == lastOrientation) {
            return
        }
        lastOrientation = currentOrientation
        listener.onInteraction(
            Interaction.Orientation(
                IdGenerator.nextId(),
                System.currentTimeMillis(),
                currentOrientation,
            )
        )
    }

    /**
     * Every value other than landscape, including ORIENTATION_UNDEFINED, maps to portrait.
     */
    internal fun Int.toOrientation(): Interaction.Orientation.Kind {
        return when (this) {
            Configuration.ORIENTATION_LANDSCAPE -> Interaction.Orientation.Kind.LANDSCAPE
            else -> Interaction.Orientation.Kind.PORTRAIT
        }
    }

    internal inner class OrientationSensor(
        context: Context
    ) : OrientationEventListener(context) {

        override fun onOrientationChanged(degrees: Int) {
            if (degrees == OrientationEventListener.ORIENTATION_UNKNOWN) {
                return
            }

            // Angles near 0 and 180 count as portrait and angles near 90 and 270 as landscape,
            // with boundaries at 46, 136, 226 and 316. For example, 40 gives portrait, 100 gives
            // landscape and 200 gives portrait.
            var newOrientation = when (degrees) {
                in 0 until 46, in 136 until 226, in 316 until 361 -> Interaction.Orientation.Kind.PORTRAIT
                in 46 until 136, in 226 until 316 -> Interaction.Orientation.Kind.LANDSCAPE
                else -> Interaction.Orientation.Kind.PORTRAIT
            }

            // Sensor degrees are relative to the natural orientation, so swap for landscape-first devices.
            if (isNaturalLandscape) {
                newOrientation = when (newOrientation) {
                    Interaction.Orientation.Kind.PORTRAIT -> Interaction.Orientation.Kind.LANDSCAPE
                    else -> Interaction.Orientation.Kind.PORTRAIT
                }
            }

            // Debounce: report only once the orientation has been stable for a second.
            if (newOrientation != orientation) {
                // If the angle flips back within the second, the reposted runnable still fires,
                // but dispatchOrientation finds the value equal to lastOrientation and reports
                // nothing.
                orientation = newOrientation
                handler.removeCallbacks(dispatchRunnable)
                handler.postDelayed(dispatchRunnable, 1_000)
            }
        }
    }

    /**
     * Null until startTracking first passes the capability check.
     */
    private var sensor: OrientationSensor? = null
    /**
     * Latest known orientation, written by startTracking and by the sensor; it can be ahead of the
     * value already dispatched.
     */
    internal var orientation: Interaction.Orientation.Kind? = null
    /**
     * Last value sent to the listener.
     */
    internal var lastOrientation: Interaction.Orientation.Kind? = null
    private var isNaturalLandscape: Boolean = false
}
