/*
 * Converts a Typeface into a wireframe Font made of a name, an italic flag and a weight. Names
 * come through reflection from Typeface's private sSystemFontMap, inverted into a file-level
 * cache.
 */
package com.splunk.android.instrumentation.recording.wireframe

import android.graphics.Typeface

import com.splunk.android.instrumentation.recording.wireframe.model.Wireframe

private val typefaceNames = HashMap<Typeface, String>()

internal fun Typeface.toFont(): Wireframe.Frame.Scene.Window.View.Skeleton.Text.Font {
    // The cache is filled only while it is empty, so later calls reuse it. If the system map is
    // empty, the reflection runs again on each call.
    if (typefaceNames.isEmpty()) {
        val sSystemFontMap = Typeface::class.java.getDeclaredField("sSystemFontMap")
        sSystemFontMap.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        (sSystemFontMap.get(null) as Map<String, Typeface>)
            .forEach { (key, value) -> typefaceNames[value] = key }
    }

    // Typefaces not found in the system map get the sans-serif-medium name.
    val name = typefaceNames[this] ?: "sans-serif-medium"
    val isItalic = this.isItalic
    val fontWeight = this.weight.takeIf { it != null } ?: (if (this.isBold) 700 else 400)
    return Wireframe.Frame.Scene.Window.View.Skeleton.Text.Font(name, isItalic, fontWeight)
}
