/*
 * Finds the view that received a touch by reading the private touch-target field of each ViewGroup
 * through a cached reflector. It descends from each group to the child that holds the touch, and
 * stops at a view that is not a group or at a group with no target. List views hold no such
 * target, so they are resolved to the pressed row using their motion position and first visible
 * position.
 */
package com.splunk.android.instrumentation.recording.interactions

import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import com.splunk.android.common.utils.reflector.Reflector

private val reflector = Reflector(4, 0, 0)

/**
 * Follows the ViewGroup touch-target chain down to the view that received the touch.
 */
fun View.findTouchTarget(): View? {
    if (this !is ViewGroup) {
        return this
    }
    // The value of the reflect block becomes the function's result, and each return@reflect ends
    // the walk.
    return reflector.reflect {
        var target: View? = this@findTouchTarget
        while (true) {
            val touchTarget = if (target != null) {
                reflector.getWithCache(target, "mFirstTouchTarget")
            } else {
                null
            }

            // List views keep no touch target; resolve the pressed row instead.
            if (touchTarget == null && target is AbsListView) {
                // An unpressed list with no target is returned as the result itself.
                if (!target.isPressed) {
                    return@reflect target
                }
                try {
                    val motionPosition = reflector.getWithCache(
                        target,
                        "mMotionPosition"
                    ) as Int? ?: return@reflect target
                    val firstPosition = reflector.getWithCache(
                        target,
                        "mFirstPosition"
                    ) as Int? ?: return@reflect target
                    // The adapter position minus the first visible position gives the child index:
                    // a motion position of 12 with a first position of 10 selects child 2. The
                    // next check returns that row without descending into it, because touchTarget
                    // is still null.
                    val position = motionPosition - firstPosition
                    target = target.getChildAt(position)
                } catch (e: NoSuchFieldException) {
                    return@reflect target
                }
            }

            if (touchTarget == null) {
                return@reflect target
            }

            // A target record with no child ends the loop, and the current group is returned.
            val child = reflector.getWithCache(
                touchTarget,
                "child"
            ) as View? ?: break

            if (child !is ViewGroup) {
                return@reflect child
            }
            target = child
        }

        target
    }
}
