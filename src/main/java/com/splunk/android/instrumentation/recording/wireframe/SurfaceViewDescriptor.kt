/*
 * Gives SurfaceView the SURFACE type and keeps ViewDescriptor's CANVAS extraction, so the view is
 * one leaf with no subviews, whatever its surface shows.
 */
package com.splunk.android.instrumentation.recording.wireframe

import android.view.View
import android.view.SurfaceView
import com.splunk.android.instrumentation.recording.wireframe.descriptor.ViewDescriptor
import com.splunk.android.instrumentation.recording.wireframe.model.Wireframe

internal open class SurfaceViewDescriptor : ViewDescriptor() {

    override fun getIntendedClass(): Class<*>? = SurfaceView::class.java

    override fun getType(view: View): Wireframe.Frame.Scene.Window.View.Type =
        Wireframe.Frame.Scene.Window.View.Type.SURFACE
}
