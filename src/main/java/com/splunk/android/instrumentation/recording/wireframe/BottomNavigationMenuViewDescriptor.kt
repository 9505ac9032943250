/*
 * Matches the material bottom navigation menu view, found by its class name, and extracts every
 * such view in TRAVERSE mode regardless of the view passed in.
 */
package com.splunk.android.instrumentation.recording.wireframe

import android.view.View

import com.splunk.android.common.utils.extensions.toClass
import com.splunk.android.instrumentation.recording.wireframe.descriptor.ViewDescriptor
import com.splunk.android.instrumentation.recording.wireframe.descriptor.ViewGroupDescriptor

/**
 * requires com.google.android.material library
 */
internal class BottomNavigationMenuViewDescriptor : ViewGroupDescriptor() {
    /**
     * The class is looked up by name once per descriptor instance and is nullable, so
     * getIntendedClass may hand back null.
     */
    private val bottomNavigationMenuViewClass: Class<*>? =
        "com.google.android.material.bottomnavigation.BottomNavigationMenuView".toClass()

    override fun getExtractionMode(view: View): ViewDescriptor.ExtractionMode {
        return ViewDescriptor.ExtractionMode.TRAVERSE
    }

    override fun getIntendedClass(): Class<*>? {
        return bottomNavigationMenuViewClass
    }
}
