/*
 * Matches android.widget.RadialTimePickerView, resolved by name into a nullable class, and
 * extracts it in CANVAS mode rather than TRAVERSE, even though it is described as a view group.
 */
package com.splunk.android.instrumentation.recording.wireframe

import android.view.View

import com.splunk.android.common.utils.extensions.toClass
import com.splunk.android.instrumentation.recording.wireframe.descriptor.ViewDescriptor
import com.splunk.android.instrumentation.recording.wireframe.descriptor.ViewGroupDescriptor

internal class RadialTimePickerViewDescriptor : ViewGroupDescriptor() {
    private val radialTimePickerViewClass: Class<*>? = "android.widget.RadialTimePickerView".toClass()

    /**
     * The same mode applies to every view.
     */
    override fun getExtractionMode(view: View): ViewDescriptor.ExtractionMode {
        return ViewDescriptor.ExtractionMode.CANVAS
    }

    override fun getIntendedClass(): Class<*>? {
        return radialTimePickerViewClass
    }
}
