/*
 * Matches the MapView class, looked up by name, reports it as a MAP view, and extracts it in
 * TRAVERSE mode. Neither choice depends on the particular view passed in.
 */
package com.splunk.android.instrumentation.recording.wireframe

import android.view.View

import com.splunk.android.common.utils.extensions.toClass
import com.splunk.android.instrumentation.recording.wireframe.descriptor.ViewDescriptor
import com.splunk.android.instrumentation.recording.wireframe.model.Wireframe

internal class MapViewDescriptor : ViewDescriptor() {
    private val mapViewClass: Class<*>? =
        "com.google.android.gms.maps.MapView".toClass()

    override fun getExtractionMode(view: View): ViewDescriptor.ExtractionMode {
        return ViewDescriptor.ExtractionMode.TRAVERSE
    }

    override fun getIntendedClass(): Class<*>? {
        return mapViewClass
    }

    /**
     * The type is fixed, so every matched map view is tagged MAP.
     */
    override fun getType(view: View): Wireframe.Frame.Scene.Window.View.Type {
        return Wireframe.Frame.Scene.Window.View.Type.MAP
    }
}
