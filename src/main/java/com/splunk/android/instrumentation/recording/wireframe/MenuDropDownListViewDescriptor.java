/*
 * Reuses ListViewDescriptor unchanged but targets the dropdown list class nested in the menu popup
 * window, named with a dollar sign as the JVM writes nested class names.
 */
package com.splunk.android.instrumentation.recording.wireframe;

import com.splunk.android.common.utils.extensions.StringExtKt;

public final class MenuDropDownListViewDescriptor extends ListViewDescriptor {

    public final Class<?> menuDropDownListViewClass = StringExtKt.toClass("android.widget.MenuPopupWindow$MenuDropDownListView");

    @Override
    public final Class<?> getIntendedClass() {
        return menuDropDownListViewClass;
    }
}
