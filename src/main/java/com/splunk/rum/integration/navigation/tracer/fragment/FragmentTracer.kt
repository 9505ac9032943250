/*
 * Groups one fragment class's spans under a single ActiveSpan; callers chain start, addEvent and
 * end calls. Each span it builds is named after the action and carries the fragment's name and a
 * "ui" component attribute. Spans are handed to activeSpan as a factory, and the screen name is
 * recorded inside that factory, so it changes only when activeSpan actually builds a span.
 */
package com.splunk.rum.integration.navigation.tracer.fragment

import com.splunk.android.common.logger.Logger
import com.splunk.rum.common.otel.internal.GlobalRumConstants
import com.splunk.rum.integration.agent.internal.attributes.ScreenNameTracker
import com.splunk.rum.integration.navigation.RumConstant
import com.splunk.rum.integration.navigation.tracer.ActiveSpan
import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.Tracer

class FragmentTracer(
    private val tracer: Tracer,
    private val fragmentName: String,
    private val screenName: String,
    private val activeSpan: ActiveSpan,
) {
    fun startSpanIfNoneInProgress(action: String): FragmentTracer {
        Logger.d(TAG, "startSpanIfNoneInProgress: $action")
        // If a span is still open, for example one started by startFragmentCreation, a later
        // action returns this without opening another span.
        if (activeSpan.isSpanInProgress()) return this
        activeSpan.startSpan { createSpan(action) }
        return this
    }

    fun startFragmentCreation(): FragmentTracer {
        Logger.d(TAG, "startFragmentCreation")

        // Unlike startSpanIfNoneInProgress, this does not check for a span in progress before
        // starting the "Created" span.
        activeSpan.startSpan { createSpan("Created") }
        return this
    }

    fun endActiveSpan() {
        Logger.d(TAG, "endActiveSpan")
        activeSpan.endActiveSpan()
    }

    fun addEvent(eventName: String): FragmentTracer {
        Logger.d(TAG, "addEvent: $eventName")
        activeSpan.addEvent(eventName)
        return this
    }

    private fun createSpan(spanName: String): Span {
        // This runs before the span starts, so the tracked screen name already matches this
        // fragment when the span is created.
        ScreenNameTracker.setScreenName(screenName)
        return tracer.spanBuilder(spanName)
            .setAttribute(RumConstant.NAVIGATION_FRAGMENT_NAME_KEY, fragmentName)
            .setAttribute(GlobalRumConstants.COMPONENT_KEY, "ui")
            .startSpan()
    }


    private companion object {
        const val TAG = "FragmentTracer"
    }
}
