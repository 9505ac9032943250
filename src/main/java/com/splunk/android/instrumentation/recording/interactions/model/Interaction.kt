package com.splunk.android.instrumentation.recording.interactions.model

/**
 * A user interaction, numbered and timed when it was detected.
 */
sealed class Interaction {
    abstract val id: Long
    abstract val timestamp: Long

    data class Orientation(
        override val id: Long,
        override val timestamp: Long,
        val kind: Kind,
    ) : Interaction() {

        enum class Kind { PORTRAIT, LANDSCAPE }
    }
}
