/*
 * Detectors pass each interaction they find to this callback; as a fun interface, it can be a
 * lambda.
 */
package com.splunk.android.instrumentation.recording.interactions

import com.splunk.android.instrumentation.recording.interactions.model.Interaction

fun interface OnInteractionListener {
    fun onInteraction(interaction: Interaction)
}
