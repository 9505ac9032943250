/*
 * Reuses ButtonDescriptor unchanged, except that the intended class becomes the AppCompat button,
 * obtained from its name string once per instance.
 */
package com.splunk.android.instrumentation.recording.wireframe;

import com.splunk.android.common.utils.extensions.StringExtKt;

public class AppCompatButtonDescriptor extends ButtonDescriptor {

    public final Class<?> appCompatButtonClass =
            StringExtKt.toClass("androidx.appcompat.widget.AppCompatButton");

    @Override
    public Class<?> getIntendedClass() {
        return appCompatButtonClass;
    }
}
