package com.splunk.android.instrumentation.recording.wireframe

import com.splunk.android.common.utils.extensions.toClass
import com.splunk.android.instrumentation.recording.wireframe.descriptor.ViewGroupDescriptor

/**
 * The Compose view that hosts a classic Android view; null when Compose is absent.
 */
internal open class AndroidViewHolderDescriptor : ViewGroupDescriptor() {

    private val androidViewHolderClass: Class<*>? =
        "androidx.compose.ui.viewinterop.AndroidViewHolder".toClass()

    override fun getIntendedClass(): Class<*>? = androidViewHolderClass
}
