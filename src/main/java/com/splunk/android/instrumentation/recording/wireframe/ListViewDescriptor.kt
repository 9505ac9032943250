/*
 * Gives ListView the LIST type. TRAVERSE is inherited from ViewGroupDescriptor, so the list's
 * child views are still described one by one under it.
 */
package com.splunk.android.instrumentation.recording.wireframe

import android.view.View
import android.widget.ListView
import com.splunk.android.instrumentation.recording.wireframe.descriptor.ViewGroupDescriptor
import com.splunk.android.instrumentation.recording.wireframe.model.Wireframe

internal open class ListViewDescriptor : ViewGroupDescriptor() {

    override fun getIntendedClass(): Class<*>? = ListView::class.java

    override fun getType(view: View): Wireframe.Frame.Scene.Window.View.Type =
        Wireframe.Frame.Scene.Window.View.Type.LIST
}
