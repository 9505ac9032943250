/*
 * Edits a wireframe view tree in place through each view's mutable subviews list. One function
 * removes matching views anywhere in the tree; the other swaps in a replacement for the first view
 * with a given id, in depth-first order.
 */
package com.splunk.android.instrumentation.recording.wireframe

import com.splunk.android.instrumentation.recording.wireframe.model.Wireframe.Frame.Scene.Window.View

internal fun View.removeMatchingSubviews(predicate: ViewMappingLambda) {
  val subviews = subviews ?: return
  var index = 0
  // The index advances only when nothing was removed, so the element shifted into that slot is not
  // skipped. Removed views are still recursed into.
  while (index < subviews.size) {
    val view = subviews[index]
    if (predicate.invoke(view) == true) {
      subviews.removeAt(index)
    } else {
      index++
    }
    view.removeMatchingSubviews(predicate)
  }
}

/** Replaces the first subview in the tree with the given [id]; returns whether one was found. */
internal fun View.replaceSubview(id: String, replacement: View): Boolean {
  val subviews = subviews ?: return false
  for (i in 0 until subviews.size) {
    val view = subviews[i]
    // Each child is checked before its descendants, so a preorder walk decides which match counts
    // as first.
    if (view.id == id) {
      subviews[i] = replacement
      return true
    }
    if (view.replaceSubview(id, replacement)) {
      return true
    }
  }
  return false
}
