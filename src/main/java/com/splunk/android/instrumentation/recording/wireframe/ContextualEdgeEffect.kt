package com.splunk.android.instrumentation.recording.wireframe

import android.content.Context
import android.graphics.Canvas
import android.widget.EdgeEffect

/**
 * Stands in the place of a view's edge effect and hands every call on to [original], so the view
 * behaves as before.
 */
internal class ContextualEdgeEffect(
    context: Context,
    val original: EdgeEffect,
) : EdgeEffect(context) {

    override fun setSize(width: Int, height: Int) = original.setSize(width, height)

    override fun isFinished(): Boolean = original.isFinished

    override fun finish() = original.finish()

    override fun onPull(deltaDistance: Float) = original.onPull(deltaDistance)

    override fun onPull(deltaDistance: Float, displacement: Float) = original.onPull(deltaDistance, displacement)

    override fun onPullDistance(deltaDistance: Float, displacement: Float): Float =
        original.onPullDistance(deltaDistance, displacement)

    override fun getDistance(): Float = original.distance

    override fun onRelease() = original.onRelease()

    override fun onAbsorb(velocity: Int) = original.onAbsorb(velocity)

    override fun draw(canvas: Canvas): Boolean = original.draw(canvas)
}
