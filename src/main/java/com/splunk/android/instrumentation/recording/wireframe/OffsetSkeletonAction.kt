/*
 * Consumer that shifts each skeleton's rect in place by dx and dy, then appends it to the given
 * list. Its type fits the consumer parameter of extractLayoutSkeletons.
 */
package com.splunk.android.instrumentation.recording.wireframe

import com.splunk.android.instrumentation.recording.wireframe.model.Wireframe.Frame.Scene.Window.View.Skeleton

internal class OffsetSkeletonAction(
  val dx: Int,
  val dy: Int,
  val skeletons: MutableList<Skeleton>
) : (Skeleton) -> Unit {

  override fun invoke(skeleton: Skeleton) {
    skeleton.rect.offset(dx, dy)
    skeletons += skeleton
  }
}
