/*
 * Narrows the surface view descriptor to VideoView, referenced directly rather than by name so the
 * class is never null, and tags every match as a VIDEO view.
 */
package com.splunk.android.instrumentation.recording.wireframe

import android.view.View
import android.widget.VideoView

import com.splunk.android.instrumentation.recording.wireframe.model.Wireframe

internal class VideoViewDescriptor : SurfaceViewDescriptor() {
    private val videoViewClass: Class<*> = VideoView::class.java

    override fun getIntendedClass(): Class<*> {
        return videoViewClass
    }

    override fun getType(view: View): Wireframe.Frame.Scene.Window.View.Type {
        return Wireframe.Frame.Scene.Window.View.Type.VIDEO
    }
}
