package com.splunk.android.instrumentation.recording.interactions

import android.view.View

/**
 * Detects one kind of interaction in a window and reports it to [listener].
 */
internal abstract class InteractionDetector(
    protected val listener: OnInteractionListener
) {

    abstract fun startTracking(rootView: View)
}
