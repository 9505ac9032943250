package com.splunk.android.instrumentation.recording.wireframe.identifier

import com.splunk.android.instrumentation.recording.wireframe.model.Wireframe

/**
 * Gives the views of fragments of a known library class their type.
 */
interface FragmentTypeIdentifier {

    /**
     * Null when the fragment class is not one this identifier knows.
     */
    fun identify(fragmentClass: Class<*>): Wireframe.Frame.Scene.Window.View.Type?
}
