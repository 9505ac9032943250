/*
 * FrameLayout views are traversed child by child, as ViewGroupDescriptor does, and keep the
 * GENERIC type.
 */
package com.splunk.android.instrumentation.recording.wireframe

import android.widget.FrameLayout
import com.splunk.android.instrumentation.recording.wireframe.descriptor.ViewGroupDescriptor

internal open class FrameLayoutDescriptor : ViewGroupDescriptor() {

    override fun getIntendedClass(): Class<*>? = FrameLayout::class.java
}
