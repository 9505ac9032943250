/*
 * Stores and reads a per-view Boolean flag in a view tag; a view that was never tagged reads as
 * not animating.
 */
package com.splunk.android.instrumentation.recording.wireframe

import android.view.View

internal fun View.setVisibilityAnimating(isAnimating: Boolean) {
  setTag(R.id.sr_tag_running_visibility_animation, isAnimating)
}

internal fun View.isVisibilityAnimating(): Boolean {
  return getTag(R.id.sr_tag_running_visibility_animation) as? Boolean ?: false
}
