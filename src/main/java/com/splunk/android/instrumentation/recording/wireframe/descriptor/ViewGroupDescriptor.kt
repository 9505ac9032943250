/*
 * The fallback for containers: any ViewGroup with no more specific descriptor is traversed, so its
 * children are described each on its own, with the GENERIC type.
 */
package com.splunk.android.instrumentation.recording.wireframe.descriptor

import android.view.View
import android.view.ViewGroup

open class ViewGroupDescriptor : ViewDescriptor() {

    override fun getIntendedClass(): Class<*>? = ViewGroup::class.java

    override fun getExtractionMode(view: View): ExtractionMode = ExtractionMode.TRAVERSE
}
