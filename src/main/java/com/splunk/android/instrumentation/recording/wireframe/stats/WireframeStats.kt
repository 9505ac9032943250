/*
 * Per-capture timings and counts for drawable, text and canvas work, with othersTime holding the
 * unclassified rest of totalTime.
 */
package com.splunk.android.instrumentation.recording.wireframe.stats

internal data class WireframeStats(
    val totalTime: Float,
    val windowCount: Int,
    val generalDrawablesTime: Float,
    val generalDrawablesCount: Int,
    val textsTime: Float,
    val textsCount: Int,
    val canvasTime: Float,
    val canvasCount: Int,
    val canvasSkeletonsCount: Int
) {

    /**
     * Fixed at construction: total 10, drawables 3, texts 2 and canvas 1 gives 4.
     */
    val othersTime = totalTime - generalDrawablesTime - textsTime - canvasTime

    companion object
}
