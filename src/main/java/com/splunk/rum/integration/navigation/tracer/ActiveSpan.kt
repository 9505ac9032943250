package com.splunk.rum.integration.navigation.tracer

import io.opentelemetry.api.trace.Span

/**
 * The one span of a screen that lifecycle steps add events to until it ends.
 */
class ActiveSpan {

    private var span: Span? = null

    fun isSpanInProgress(): Boolean = span != null

    /**
     * Creates nothing while a span is in progress.
     */
    fun startSpan(spanCreator: () -> Span) {
        if (span != null) return
        span = spanCreator()
    }

    fun endActiveSpan() {
        span?.end()
        span = null
    }

    fun addEvent(eventName: String) {
        span?.addEvent(eventName)
    }
}
