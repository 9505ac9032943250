/*
 * Classifies a fragment class as MAP when the SupportMapFragment class, looked up by name in the
 * companion object, passes isSuperclassOf for it. Every other fragment class gets null.
 */
package com.splunk.android.instrumentation.recording.wireframe

import com.splunk.android.common.utils.extensions.toClass
import com.splunk.android.instrumentation.recording.wireframe.identifier.FragmentTypeIdentifier
import com.splunk.android.instrumentation.recording.wireframe.model.Wireframe

internal class SupportMapFragmentIdentifier : FragmentTypeIdentifier {
    companion object {
        @Deprecated("")
        private val supportMapFragmentClass: Class<*>? =
            "com.google.android.gms.maps.SupportMapFragment".toClass()
    }

    override fun identify(fragmentClass: Class<*>): Wireframe.Frame.Scene.Window.View.Type? {
        // The == true comparison treats a null class lookup as no match, so in that case the
        // method returns null for every fragment.
        return if (supportMapFragmentClass?.isSuperclassOf(fragmentClass) == true) {
            Wireframe.Frame.Scene.Window.View.Type.MAP
        } else {
            null
        }
    }
}
