/*
 * LinearLayout views are traversed child by child, as ViewGroupDescriptor does, and keep the
 * GENERIC type.
 */
package com.splunk.android.instrumentation.recording.wireframe

import android.widget.LinearLayout
import com.splunk.android.instrumentation.recording.wireframe.descriptor.ViewGroupDescriptor

internal open class LinearLayoutDescriptor : ViewGroupDescriptor() {

    override fun getIntendedClass(): Class<*>? = LinearLayout::class.java
}
