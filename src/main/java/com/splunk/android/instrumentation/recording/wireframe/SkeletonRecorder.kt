package com.splunk.android.instrumentation.recording.wireframe

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import com.splunk.android.instrumentation.recording.wireframe.model.Wireframe.Frame.Scene.Window.View.Skeleton
import kotlin.math.roundToInt

/**
 * Canvas that keeps what is drawn on it as skeletons, in drawing order and in the coordinates
 * given to it: rects become color skeletons, text runs text skeletons. Nothing is rasterized.
 */
internal class SkeletonRecorder : Canvas() {

    val skeletons = ArrayList<Skeleton>()
    private var enabled = true

    /**
     * Starts a recording; when not [enabled], the drawing is let through unrecorded.
     */
    fun prepare(enabled: Boolean) {
        this.enabled = enabled
        skeletons.clear()
    }

    /** Nothing is clipped, so a layout draws all of its lines. */
    override fun getClipBounds(bounds: Rect): Boolean {
        bounds.set(0, 0, Int.MAX_VALUE, Int.MAX_VALUE)
        return true
    }

    override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) =
        addColor(left, top, right, bottom, null, paint)

    override fun drawRect(rect: RectF, paint: Paint) =
        addColor(rect.left, rect.top, rect.right, rect.bottom, null, paint)

    override fun drawRect(r: Rect, paint: Paint) =
        addColor(r.left.toFloat(), r.top.toFloat(), r.right.toFloat(), r.bottom.toFloat(), null, paint)

    override fun drawRoundRect(left: Float, top: Float, right: Float, bottom: Float, rx: Float, ry: Float, paint: Paint) =
        addColor(left, top, right, bottom, listOf(rx, ry), paint)

    override fun drawText(text: CharArray, index: Int, count: Int, x: Float, y: Float, paint: Paint) =
        addText(String(text, index, count), x, y, paint)

    override fun drawText(text: String, x: Float, y: Float, paint: Paint) =
        addText(text, x, y, paint)

    override fun drawText(text: String, start: Int, end: Int, x: Float, y: Float, paint: Paint) =
        addText(text.substring(start, end), x, y, paint)

    override fun drawText(text: CharSequence, start: Int, end: Int, x: Float, y: Float, paint: Paint) =
        addText(text.subSequence(start, end).toString(), x, y, paint)

    override fun drawTextRun(
        text: CharArray, index: Int, count: Int, contextIndex: Int, contextCount: Int,
        x: Float, y: Float, isRtl: Boolean, paint: Paint
    ) = addText(String(text, index, count), x, y, paint)

    override fun drawTextRun(
        text: CharSequence, start: Int, end: Int, contextStart: Int, contextEnd: Int,
        x: Float, y: Float, isRtl: Boolean, paint: Paint
    ) = addText(text.subSequence(start, end).toString(), x, y, paint)

    /** Fully transparent and empty shapes show nothing and are left out. */
    private fun addColor(left: Float, top: Float, right: Float, bottom: Float, radii: List<Float>?, paint: Paint) {
        if (!enabled || right <= left || bottom <= top) return
        val color = paint.resolveSolidColor()
        if (Color.alpha(color) == 0) return
        skeletons += Skeleton.Color(rectOf(left, top, right, bottom), listOf(color), radii)
    }

    /** Blank runs show nothing and are left out; the rect spans the font's ascent to descent. */
    private fun addText(text: String, x: Float, y: Float, paint: Paint) {
        if (!enabled || text.isBlank()) return
        val rect = rectOf(x, y + paint.ascent(), x + paint.measureText(text), y + paint.descent())
        val font = (paint.typeface ?: Typeface.DEFAULT).toFont()
        skeletons += Skeleton.Text(rect, paint.color, paint.textSize, font)
    }

    private fun rectOf(left: Float, top: Float, right: Float, bottom: Float) =
        Rect(left.roundToInt(), top.roundToInt(), right.roundToInt(), bottom.roundToInt())
}
