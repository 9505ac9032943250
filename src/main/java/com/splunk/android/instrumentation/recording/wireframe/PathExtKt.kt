/*
 * Formats a path as its computed bounds for logging, reusing one shared RectF.
 */
package com.splunk.android.instrumentation.recording.wireframe

import android.graphics.Path
import android.graphics.RectF

private val bounds = RectF()

fun Path.describePath(): String {
  computeBounds(bounds, false)
  return "Path(bounds: $bounds)"
}
