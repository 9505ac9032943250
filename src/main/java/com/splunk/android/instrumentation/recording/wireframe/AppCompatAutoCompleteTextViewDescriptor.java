/*
 * Reuses AutoCompleteTextViewDescriptor unchanged, except that the intended class becomes the
 * AppCompat auto-complete widget, looked up from its name string.
 */
package com.splunk.android.instrumentation.recording.wireframe;

import com.splunk.android.common.utils.extensions.StringExtKt;

public class AppCompatAutoCompleteTextViewDescriptor extends AutoCompleteTextViewDescriptor {

    public final Class<?> appCompatAutoCompleteTextViewClass =
            StringExtKt.toClass("androidx.appcompat.widget.AppCompatAutoCompleteTextView");

    @Override
    public Class<?> getIntendedClass() {
        return appCompatAutoCompleteTextViewClass;
    }
}
