/*
 * Robolectric checks of orientation reporting and touch-target lookup. OrientationTracker reports
 * the current orientation as soon as tracking starts. After that, a sensor angle is reported only
 * once it has held for a second, while a configuration change is reported at once. findTouchTarget
 * on the root must return the exact view that received the last dispatched touch. JUnit makes a
 * new instance per test, so each test gets its own activity and root.
 */
package com.splunk.android.instrumentation.recording.interactions

import android.app.Activity
import android.content.res.Configuration
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.splunk.android.instrumentation.recording.interactions.model.Interaction
import com.splunk.android.instrumentation.recording.interactions.model.Interaction.Orientation.Kind.LANDSCAPE
import com.splunk.android.instrumentation.recording.interactions.model.Interaction.Orientation.Kind.PORTRAIT
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class InteractionsTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val root = FrameLayout(activity).also { activity.setContentView(it) }

    /**
     * Advances the main looper's clock and runs the delayed tasks that fall due, so one-second
     * holds are covered without real waiting.
     */
    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun reportsTheStartOrientationThenChangesThatHoldForASecond() {
        val kinds = mutableListOf<Interaction.Orientation.Kind>()
        // Every reported interaction is cast to Orientation, so a report of any other kind throws
        // and fails the test.
        val tracker = OrientationTracker { kinds += (it as Interaction.Orientation).kind }

        tracker.startTracking(root)
        // The start orientation is reported inside startTracking, before any sensor event arrives.
        assertEquals(listOf(PORTRAIT), kinds)

        // The sensor is an inner class of this tracker and is fed angles directly instead of by
        // hardware.
        val sensor = tracker.OrientationSensor(activity)
        sensor.onOrientationChanged(90)
        idleFor(500)
        // Worked example: 90 is replaced by 10 after only 500 ms, so it never holds a second; 10
        // then holds for 1000 ms and still adds nothing after the first PORTRAIT.
        sensor.onOrientationChanged(10)
        idleFor(1_000)
        assertEquals(listOf(PORTRAIT), kinds)

        sensor.onOrientationChanged(270)
        // 270 holds for the full second, so LANDSCAPE is appended.
        idleFor(1_000)
        assertEquals(listOf(PORTRAIT, LANDSCAPE), kinds)

        // The change goes through the application's onConfigurationChanged and is reported with no
        // looper idling.
        activity.application.onConfigurationChanged(Configuration().apply { orientation = Configuration.ORIENTATION_PORTRAIT })
        assertEquals(listOf(PORTRAIT, LANDSCAPE, PORTRAIT), kinds)
    }

    @Test
    fun findsTheViewThatReceivedTheTouch() {
        val row = LinearLayout(activity)
        val button = Button(activity)
        // Worked example: the first button spans x 0 to 100 and the second x 100 to 200, both 50
        // high, so a touch at (150, 25) lands in the second.
        row.addView(Button(activity), LinearLayout.LayoutParams(100, 50))
        row.addView(button, LinearLayout.LayoutParams(100, 50))
        root.addView(row)
        // Runs the posted layout pass, so the buttons have their bounds before the touch is
        // dispatched.
        idleFor(0)

        val time = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 150f, 25f, 0))

        // assertSame checks identity, so a different button that equals this one would not pass.
        assertSame(button, root.findTouchTarget())
    }
}
