/*
 * Reduces a Paint to values a wireframe can record: a single solid color, a shadow flag, a debug
 * string, and text metrics with dp fallbacks when their getters yield null. resolveSolidColor
 * draws into one shared 1x1 bitmap and canvas. Concurrent calls would therefore overwrite each
 * other's pixel.
 */
package com.splunk.android.instrumentation.recording.wireframe

import android.graphics.Bitmap
import android.graphics.BlendMode
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.splunk.android.common.utils.dpToPxF
import com.splunk.android.common.utils.extensions.toArgbHexString
import com.splunk.android.common.utils.extensions.toClass
import com.splunk.android.instrumentation.recording.wireframe.model.Wireframe.Frame.Scene.Window.View.Skeleton.Color.Flags

/**
 * Rough threshold to shadow radius below which it's perceived as no shadow
 */
private val minShadowRadius = dpToPxF(5.0f)
private val scratchBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
private val scratchCanvas = Canvas(scratchBitmap)
/**
 * Looked up by name; a null result makes the instance check below false without error.
 */
private val runtimeShaderClass = "android.graphics.RuntimeShader".toClass()

fun Paint.resolveSolidColor(): Int {
  // Paints with a runtime shader resolve to 0, which is fully transparent.
  if (runtimeShaderClass?.isInstance(this.shader) == true) {
    return 0
  } else if (shader == null && colorFilter == null && maskFilter == null) {
    return color
  } else {
    // Draw a single pixel with the paint to find the resulting color.
    val savedPathEffect = pathEffect
    val savedStrokeCap = strokeCap
    val savedStyle = style
    // Path effect, cap and style are reset so the 1x1 rect is filled solid; a STROKE paint would
    // otherwise draw only an outline.
    pathEffect = null
    strokeCap = Paint.Cap.BUTT
    style = Paint.Style.FILL
    // Clearing the pixel to 0 first means a translucent result reflects only this paint, not the
    // pixel left by a previous call.
    scratchBitmap.setPixel(0, 0, 0)
    scratchCanvas.drawRect(0f, 0f, 1f, 1f, this)
    // Restoring the saved fields leaves the caller's paint as it was.
    pathEffect = savedPathEffect
    strokeCap = savedStrokeCap
    style = savedStyle
    return scratchBitmap.getPixel(0, 0)
  }
}

@Suppress("NOTHING_TO_INLINE")
inline fun Paint.paintToString() = buildString {
  val colorFilterName = colorFilter?.javaClass?.simpleName
  val maskFilterName = maskFilter?.javaClass?.simpleName
  val patchEffectName = pathEffect?.javaClass?.simpleName
  val shaderName = shader?.javaClass?.simpleName
  append("Paint(")
  append("color: ").append(color.toArgbHexString())
  append(", blendMode: ").append(blendMode)
  append(", colorFilter: ").append(colorFilterName)
  append(", maskFilter: ").append(maskFilterName)
  append(", pathEffect: ").append(patchEffectName)
  append(", shader: ").append(shaderName)
  append(", style: ").append(style)
  append(", strokeWidth: ").append(strokeWidth)
  append(", textSize: ").append(textSize)
  append(", textScaleX: ").append(textScaleX)
  append(")")
}

@Suppress("KotlinConstantConditions", "NOTHING_TO_INLINE")
inline fun Paint.withTemporaryColor(newColor: Int, block: PaintBlock) {
  val oldColor = color
  color = newColor
  block.invoke(this)
  color = oldColor
}

inline val Paint.letterSpacing get() = getLetterSpacing() ?: 0.0f

fun Paint.shadowStyle(): Flags.Shadow? {
  // Radii under about 5 dp count as no shadow.
  val shadowRadius = shadowLayerRadius.takeIf { it >= minShadowRadius } ?: return null
  // An alpha below 25 out of 255 also counts as no shadow.
  val shadowColor = shadowLayerColor.takeIf { it != Color.TRANSPARENT && Color.alpha(it) >= 25 } ?: return null
  // Perceived brightness of the shadow color.
  val shadowColorLuminance =
    (299 * Color.red(shadowColor) + 587 * Color.green(shadowColor) + 114 * Color.blue(shadowColor)) / 1000
  return if (shadowColorLuminance < 128) Flags.Shadow.DARK else Flags.Shadow.LIGHT
}

/**
 * A negative fallback places the strike line above the baseline, since text y grows downward.
 */
inline val Paint.strikeThruPosition get() = getStrikeThruPosition() ?: -dpToPxF(4.70f)

inline val Paint.strikeThruThickness get() = getStrikeThruThickness() ?: dpToPxF(0.825f)

@Suppress("NOTHING_TO_INLINE")
inline fun Paint.getUnderlinePosition() = underlinePosition ?: dpToPxF(1.10f)

@Suppress("NOTHING_TO_INLINE")
inline fun Paint.getUnderlineThickness() = underlineThickness ?: dpToPxF(1.00f)

@Suppress("NOTHING_TO_INLINE")
inline fun Paint.getWordSpacing() = wordSpacing ?: 0.0f

@Suppress("KotlinConstantConditions")
val Paint.hasComplexEffects: Boolean
  get() = when {
    // A null blend mode and the SRC family count as simple. Any other blend mode is complex
    // (MULTIPLY returns true), and so is any filter, path effect or shader.
    blendMode != null &&
      blendMode != BlendMode.SRC &&
      blendMode != BlendMode.SRC_IN &&
      blendMode != BlendMode.SRC_OUT &&
      blendMode != BlendMode.SRC_OVER -> true
    colorFilter != null -> true
    maskFilter != null -> true
    pathEffect != null -> true
    shader != null -> true
    else -> false
  }
