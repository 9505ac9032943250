/*
 * Reuses LinearLayoutDescriptor but reports the navigation menu item view class, which the
 * constructor resolves from its name string and stores in a final field that getIntendedClass
 * returns.
 */
package com.splunk.android.instrumentation.recording.wireframe;

import com.splunk.android.common.utils.extensions.StringExtKt;

public final class NavigationMenuItemViewDescriptor extends LinearLayoutDescriptor {

    public final Class<?> navigationMenuItemViewClass;

    public NavigationMenuItemViewDescriptor() {
        StringExtKt.toClass("com.google.android.material.internal.ForegroundLinearLayout");
        navigationMenuItemViewClass =StringExtKt.toClass("com.google.android.material.internal.NavigationMenuItemView");

    }

    @Override
    public final Class<?> getIntendedClass() {
        return navigationMenuItemViewClass;
    }
}
