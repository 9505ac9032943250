/*
 * Hands out ids from 1 upward; the atomic increment gives concurrent callers distinct values.
 */
package com.splunk.android.instrumentation.recording.interactions

import java.util.concurrent.atomic.AtomicLong

internal object IdGenerator {

    private val lastId = AtomicLong()

    fun nextId(): Long = lastId.incrementAndGet()
}
