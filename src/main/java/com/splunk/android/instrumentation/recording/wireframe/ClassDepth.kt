package com.splunk.android.instrumentation.recording.wireframe

internal object ClassDepth {

    /**
     * Superclass steps from [type] up to [base]: 0 for base itself, -1 when type does not extend it.
     */
    fun depthOf(base: Class<*>, type: Class<*>): Int {
        var depth = 0
        var current: Class<*>? = type
        while (current != null) {
            if (current == base) return depth
            current = current.superclass
            depth++
        }
        return -1
    }
}

/**
 * True for this class itself too.
 */
internal fun Class<*>.isSuperclassOf(other: Class<*>): Boolean = isAssignableFrom(other)
