/*
 * Reuses BarChartDescriptor unchanged, except that getIntendedClass reports the horizontal bar
 * chart class, resolved from its name string when the descriptor is built.
 */
package com.splunk.android.instrumentation.recording.wireframe;

import com.splunk.android.common.utils.extensions.StringExtKt;

public final class HorizontalBarChartDescriptor extends BarChartDescriptor {

    public final Class<?> horizontalBarChartClass = StringExtKt.toClass("com.github.mikephil.charting.charts.HorizontalBarChart");

    @Override
    public final Class<?> getIntendedClass() {
        return horizontalBarChartClass;
    }
}
