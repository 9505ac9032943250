/*
 * Bundles a Wireframe.Frame with its WireframeStats as one immutable value.
 */
package com.splunk.android.instrumentation.recording.wireframe.model

import com.splunk.android.instrumentation.recording.wireframe.stats.WireframeStats

internal data class WireframeData(
    val frame: Wireframe.Frame,
    val stats: WireframeStats
)
