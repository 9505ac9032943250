/*
 * Extends the frame layout descriptor to match the appcompat FitWindowsFrameLayout, located by
 * class name, and uses TRAVERSE extraction for it whatever the view.
 */
package com.splunk.android.instrumentation.recording.wireframe

import android.view.View

import com.splunk.android.common.utils.extensions.toClass
import com.splunk.android.instrumentation.recording.wireframe.descriptor.ViewDescriptor

internal class FitWindowsFrameLayoutDescriptor : FrameLayoutDescriptor() {
    private val fitWindowsFrameLayoutClass: Class<*>? =
        "androidx.appcompat.widget.FitWindowsFrameLayout".toClass()

    /**
     * The view argument is ignored, so every matched layout gets TRAVERSE.
     */
    override fun getExtractionMode(view: View): ViewDescriptor.ExtractionMode {
        return ViewDescriptor.ExtractionMode.TRAVERSE
    }

    override fun getIntendedClass(): Class<*>? {
        return fitWindowsFrameLayoutClass
    }
}
