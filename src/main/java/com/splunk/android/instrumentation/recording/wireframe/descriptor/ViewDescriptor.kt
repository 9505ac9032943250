package com.splunk.android.instrumentation.recording.wireframe.descriptor

import android.view.View
import com.splunk.android.instrumentation.recording.wireframe.model.Wireframe

/**
 * Tells a recorder how to capture the views of its intended class. A view gets the descriptor of
 * the most specific class it is an instance of.
 */
open class ViewDescriptor {

    enum class ExtractionMode {
        /** Each child is described on its own. */
        TRAVERSE,

        /** The view's drawing is recorded whole, children included. */
        CANVAS,
    }

    /**
     * Null when the class is not in the app, so the descriptor matches nothing.
     */
    open fun getIntendedClass(): Class<*>? = View::class.java

    open fun getExtractionMode(view: View): ExtractionMode = ExtractionMode.CANVAS

    open fun getType(view: View): Wireframe.Frame.Scene.Window.View.Type =
        Wireframe.Frame.Scene.Window.View.Type.GENERIC
}
