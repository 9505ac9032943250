/*
 * Function object that converts a wireframe skeleton with toJSONObject. It can be passed wherever
 * a mapper from Skeleton to Any? is expected.
 */
package com.splunk.android.instrumentation.recording.wireframe

import com.splunk.android.instrumentation.recording.wireframe.extension.toJSONObject
import com.splunk.android.instrumentation.recording.wireframe.model.Wireframe

internal object SkeletonJsonMapper : (Wireframe.Frame.Scene.Window.View.Skeleton) -> Any? {
  override fun invoke(skeleton: Wireframe.Frame.Scene.Window.View.Skeleton): Any? {
    return skeleton.toJSONObject()
  }
}
