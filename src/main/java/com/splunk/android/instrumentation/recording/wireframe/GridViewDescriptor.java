/*
 * Matches GridView through a direct class reference rather than a name lookup, and takes all other
 * handling from ViewGroupDescriptor; the class and its method are final.
 */
package com.splunk.android.instrumentation.recording.wireframe;

import android.widget.GridView;

import com.splunk.android.instrumentation.recording.wireframe.descriptor.ViewGroupDescriptor;

public final class GridViewDescriptor extends ViewGroupDescriptor {

    public final Class<?> gridViewClass = GridView.class;

    @Override
    public final Class<?> getIntendedClass() {
        return gridViewClass;
    }
}
