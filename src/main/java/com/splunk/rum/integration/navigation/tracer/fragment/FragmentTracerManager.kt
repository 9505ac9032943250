/*
 * Holds one FragmentTracer per fragment class name, each with its own ActiveSpan. A tracer is
 * created on the first getTracer call for that class and reused after that. Because the key is the
 * class name, all instances of one fragment class share a tracer, and the screen name comes from
 * the first instance seen.
 */
package com.splunk.rum.integration.navigation.tracer.fragment

import androidx.fragment.app.Fragment
import com.splunk.android.common.logger.Logger
import com.splunk.rum.integration.navigation.descriptor.ScreenNameDescriptor
import com.splunk.rum.integration.navigation.tracer.ActiveSpan
import io.opentelemetry.api.trace.Tracer

internal class FragmentTracerManager(
    private val tracer: Tracer,
) {

    private val tracers = HashMap<String, FragmentTracer>()

    fun addEvent(fragment: Fragment, eventName: String) {
        Logger.d(TAG, "addEvent: ${fragment.javaClass.name} -> $eventName")
        // Does nothing if the class has no tracer yet. Events never create a tracer.
        tracers[fragment.javaClass.name]?.addEvent(eventName)
    }

    fun getTracer(fragment: Fragment): FragmentTracer {
        return tracers.getOrPut(fragment.javaClass.name) {
            Logger.d(TAG, "create tracer for ${fragment.javaClass.name}")
            FragmentTracer(
                tracer = tracer,
                fragmentName = fragment.javaClass.simpleName,
                screenName = ScreenNameDescriptor.getName(fragment),
                activeSpan = ActiveSpan(),
            )
        }
    }

    private companion object {
        const val TAG = "FragmentTracerManager"
    }
}
