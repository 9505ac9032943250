/*
 * Builds on the AndroidViewHolder descriptor to match Compose's ViewFactoryHolder by class name,
 * and extracts it in TRAVERSE mode for every view.
 */
package com.splunk.android.instrumentation.recording.wireframe

import android.view.View

import com.splunk.android.common.utils.extensions.toClass
import com.splunk.android.instrumentation.recording.wireframe.descriptor.ViewDescriptor

internal class ViewFactoryHolderDescriptor : AndroidViewHolderDescriptor() {
    /**
     * The class is looked up by name and is nullable, so getIntendedClass may return null.
     */
    private val viewFactoryHolderClass: Class<*>? =
        "androidx.compose.ui.viewinterop.ViewFactoryHolder".toClass()

    override fun getExtractionMode(view: View): ViewDescriptor.ExtractionMode {
        return ViewDescriptor.ExtractionMode.TRAVERSE
    }

    override fun getIntendedClass(): Class<*>? {
        return viewFactoryHolderClass
    }
}
