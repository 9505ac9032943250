package com.splunk.android.instrumentation.recording.interactions

object Interactions {

    /**
     * Receives the interactions that the detectors report.
     */
    fun interface InteractionCallback : OnInteractionListener
}
