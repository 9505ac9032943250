/*
 * Builds a wireframe of a small view tree with a recursive describe written in this class. For
 * each visible view, describe picks the first matching descriptor from a list sorted most specific
 * first, then records skeletons from the text layout or from drawing the drawable. Groups that the
 * descriptor traverses get their children as subviews. The test checks that a view set to GONE
 * drops out only after its layout transition ends, checks each kind's type and skeleton, and
 * checks pruning with removeMatchingSubviews.
 */
package com.splunk.android.instrumentation.recording.wireframe

import android.animation.LayoutTransition
import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.splunk.android.instrumentation.recording.wireframe.descriptor.ViewDescriptor
import com.splunk.android.instrumentation.recording.wireframe.descriptor.ViewGroupDescriptor
import com.splunk.android.instrumentation.recording.wireframe.model.Wireframe.Frame.Scene.Window.View
import com.splunk.android.instrumentation.recording.wireframe.model.Wireframe.Frame.Scene.Window.View.Skeleton
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.time.Duration

/**
 * Example of the wireframe library in use: a recorder's walk over a small view tree.
 */
@RunWith(RobolectricTestRunner::class)
class WireframeExampleTest {

    /** Most specific class first; descriptors of libraries the app lacks match nothing. */
    private val descriptors = listOf(
        ViewDescriptor(), ViewGroupDescriptor(), LinearLayoutDescriptor(), ButtonDescriptor(),
        AppCompatButtonDescriptor(), MapViewDescriptor(), VideoViewDescriptor(),
    ).filter { it.getIntendedClass() != null }.sortedWith(IntendedClassComparator<Int>())

    /**
     * Shared by every ImageView that describe visits, and prepared again before each drawable
     * draws into it.
     */
    private val recorder = SkeletonRecorder()

    /** Hidden views are left out, unless they are still animating away. */
    private fun describe(view: android.view.View): View? {
        // A view going GONE under a running layout transition is still described; the count of 4
        // and then 3 subviews shows this.
        if (view.visibility != android.view.View.VISIBLE && !view.isVisibilityAnimating()) return null
        // first throws NoSuchElementException when no descriptor's class matches the view.
        val descriptor = descriptors.first { it.getIntendedClass()!!.isInstance(view) }
        val skeletons = mutableListOf<Skeleton>()
        var subviews: MutableList<View>? = null
        // TRAVERSE views are treated as groups; mapNotNull drops children that describe skipped,
        // so subviews hold only the described ones.
        if (descriptor.getExtractionMode(view) == ViewDescriptor.ExtractionMode.TRAVERSE) {
            val group = view as ViewGroup
            subviews = (0 until group.childCount).mapNotNull { describe(group.getChildAt(it)) }.toMutableList()
        } else if (view is TextView) {
            // Layout coordinates are relative to the text area, so they are shifted by the view's
            // position plus its total padding into the parent's coordinates, the same ones the
            // rect uses.
            view.layout.extractLayoutSkeletons(true, 2,
                OffsetSkeletonAction(view.left + view.totalPaddingLeft, view.top + view.totalPaddingTop, skeletons))
        } else if (view is ImageView) {
            recorder.prepare(true)
            // Drawable.draw takes a Canvas, so the recorder stands in as the canvas; its skeletons
            // are then shifted by position plus padding.
            view.drawable.draw(recorder)
            recorder.skeletons.forEach(OffsetSkeletonAction(view.left + view.paddingLeft, view.top + view.paddingTop, skeletons))
        }
        val rect = Rect(view.left, view.top, view.right, view.bottom)
        // The id is the class's simple name, which the last assertion reads back.
        return View(view.javaClass.simpleName, descriptor.getType(view), rect, skeletons, subviews)
    }

    @Test
    fun describesATextAnImageAButtonAndLeavesOutAHiddenView() {
        val controller = Robolectric.buildActivity(Activity::class.java).create()
        val activity = controller.get()
        val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val text = TextView(activity).apply { this.text = "Hello" }
        val image = ImageView(activity).apply { setImageDrawable(ColorDrawable(Color.RED)) }
        val hidden = android.view.View(activity)
        root.addView(text)
        root.addView(image, LinearLayout.LayoutParams(40, 30))
        root.addView(Button(activity).apply { this.text = "OK" })
        root.addView(hidden, LinearLayout.LayoutParams(10, 10))
        activity.setContentView(root)
        controller.start().resume().visible()
        // Robolectric's window manager leaves the window hidden, and LayoutTransition runs only in a
        // shown window: show it as the system would.
        ReflectionHelpers.callInstanceMethod<Unit>(root.rootView.parent, "handleAppVisibility",
            ClassParameter.from(Boolean::class.javaPrimitiveType, true))
        // The transition is set only after the window is shown, so the later GONE is animated.
        root.layoutTransition = LayoutTransition()
        // Attached while the view is still visible, before the next step sets it to GONE.
        hidden.attachVisibilityListener()
        // Runs the pending layout so every child has its bounds before it is described.
        shadowOf(Looper.getMainLooper()).idle()

        hidden.visibility = android.view.View.GONE
        // Right after GONE the transition is still running, so the hidden view is still counted.
        assertEquals(4, describe(root)!!.subviews!!.size)
        // One second of looper time lets the disappearing animation finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val wireframe = describe(root)!!

        val (textView, imageView, buttonView) = wireframe.subviews!!
        assertEquals(3, wireframe.subviews!!.size)
        assertEquals(View.Type.GENERIC, textView.type)
        assertEquals(text.currentTextColor, (textView.skeletons.single() as Skeleton.Text).color)
        val red = imageView.skeletons.single() as Skeleton.Color
        assertEquals(listOf(Color.RED), red.colors)
        // Worked example: the image is laid out at 40 by 30 and the color drawable fills it, so
        // the rect runs from left to left+40 and from top to top+30; with no padding, the offset
        // is just the view's position.
        assertEquals(Rect(image.left, image.top, image.left + 40, image.top + 30), red.rect)
        assertEquals(View.Type.BUTTON, buttonView.type)
        // The button's type is BUTTON from its descriptor, yet its only skeleton maps to JSON of
        // type "text".
        assertEquals("text", (SkeletonJsonMapper(buttonView.skeletons.single()) as JSONObject).getString("type"))

        // Removes the button subview, leaving the rest in their original order.
        wireframe.removeMatchingSubviews { it.type == View.Type.BUTTON }
        assertEquals(listOf("TextView", "ImageView"), wireframe.subviews!!.map { it.id })
    }
}
