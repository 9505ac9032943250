/*
 * Turns a text Layout into skeletons by drawing it onto one shared recording canvas. Runs that
 * touch horizontally and share a style are merged, and output stops after a row limit. The
 * recorder is a single module-level instance that is cleared at the end, so calls must not
 * overlap.
 */
package com.splunk.android.instrumentation.recording.wireframe

import android.text.Layout
import com.splunk.android.instrumentation.recording.wireframe.model.Wireframe.Frame.Scene.Window.View.Skeleton

/** Canvas that records the skeletons drawn by a layout. */
private val recorder = SkeletonRecorder()

internal fun Layout.extractLayoutSkeletons(
  enabled: Boolean,
  maxRowCount: Int,
  consumer: (Skeleton) -> Unit
) {
  recorder.prepare(enabled)
  this.draw(recorder)

  var maxBottom = 0
  var rowCount = 0

  // Merge horizontally adjacent skeletons of the same style into the current one; merged ones are skipped.
  var index = 0
  while (index < recorder.skeletons.size) {
    val skeleton = recorder.skeletons[index]
    var nextIndex = index + 1
    val size = recorder.skeletons.size

    while (nextIndex < size) {

      val nextSkeleton = recorder.skeletons[nextIndex]
      // Only exact adjacency merges: a right edge of 40 meeting a left edge of 40 joins, while a
      // one-pixel gap ends the run.
      if (skeleton.rect.right == nextSkeleton.rect.left) {
        if (skeleton is Skeleton.Color && nextSkeleton is Skeleton.Color) {
          if (skeleton.colors == nextSkeleton.colors && skeleton.radii == nextSkeleton.radii) {
            // The current rect is widened in place, so the consumer receives the merged width, and
            // the absorbed skeletons are never passed on.
            skeleton.rect.right = nextSkeleton.rect.right
            nextIndex++
            continue
          }
        } else if (skeleton is Skeleton.Text && nextSkeleton is Skeleton.Text) {
          if (skeleton.color == nextSkeleton.color &&
            skeleton.size == nextSkeleton.size &&
            skeleton.font == nextSkeleton.font
          ) {
            skeleton.rect.right = nextSkeleton.rect.right
            nextIndex++
            continue
          }
        }
      }
      break
    }

    // A new row starts when a top lies below the last row's bottom. With maxRowCount 2, the first
    // skeleton of a third row breaks the loop before it is consumed.
    if (skeleton.rect.top > maxBottom) {
      rowCount += 1
      if (rowCount > maxRowCount) break
      maxBottom = skeleton.rect.bottom
    }
    consumer(skeleton)
    index = nextIndex
  }

  // Clearing leaves the shared recorder empty for the next call.
  recorder.skeletons.clear()
}
