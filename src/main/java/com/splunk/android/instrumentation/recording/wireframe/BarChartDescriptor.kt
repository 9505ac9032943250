/*
 * Matches views of a bar chart class that is looked up by name at runtime, and captures them by
 * canvas extraction. The mode is final, so subclasses keep it.
 */
package com.splunk.android.instrumentation.recording.wireframe

import android.view.View
import com.splunk.android.common.utils.extensions.toClass
import com.splunk.android.instrumentation.recording.wireframe.descriptor.ViewDescriptor
import com.splunk.android.instrumentation.recording.wireframe.descriptor.ViewGroupDescriptor

internal open class BarChartDescriptor : ViewGroupDescriptor() {

  private val barChartClass = "com.github.mikephil.charting.charts.BarChart".toClass()

  final override fun getExtractionMode(view: View) = ViewDescriptor.ExtractionMode.CANVAS

  override fun getIntendedClass(): Class<*>? = barChartClass
}
