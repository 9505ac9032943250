/*
 * Describes a chart view class looked up by name. It extends the frame layout descriptor but
 * captures matching views by canvas extraction, and unlike the bar chart descriptor, subclasses
 * may override that mode.
 */
package com.splunk.android.instrumentation.recording.wireframe

import android.view.View
import com.splunk.android.common.utils.extensions.toClass
import com.splunk.android.instrumentation.recording.wireframe.descriptor.ViewDescriptor

internal open class VicoChartDescriptor : FrameLayoutDescriptor() {

  private val vicoChartClass = "com.patrykandpatrick.vico.views.common.ChartView".toClass()

  override fun getExtractionMode(view: View) =
    ViewDescriptor.ExtractionMode.CANVAS

  override fun getIntendedClass(): Class<*>? = vicoChartClass
}
