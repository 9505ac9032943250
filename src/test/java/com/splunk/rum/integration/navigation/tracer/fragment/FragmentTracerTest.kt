package com.splunk.rum.integration.navigation.tracer.fragment

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.splunk.rum.integration.navigation.RumConstant
import com.splunk.rum.integration.navigation.tracer.fragment.activity.FragmentActivityCallback29
import io.opentelemetry.sdk.common.CompletableResultCode
import io.opentelemetry.sdk.trace.SdkTracerProvider
import io.opentelemetry.sdk.trace.data.SpanData
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor
import io.opentelemetry.sdk.trace.export.SpanExporter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FragmentTracerTest {

    class ShadeFragment : Fragment()

    private val spans = mutableListOf<SpanData>()
    private val exporter = object : SpanExporter {
        override fun export(batch: Collection<SpanData>): CompletableResultCode {
            spans += batch
            return CompletableResultCode.ofSuccess()
        }
        override fun flush(): CompletableResultCode = CompletableResultCode.ofSuccess()
        override fun shutdown(): CompletableResultCode = CompletableResultCode.ofSuccess()
    }

    @Test
    fun fragmentLifecycleOfAFragmentActivityGivesNavigationSpans() {
        val tracer = SdkTracerProvider.builder()
            .addSpanProcessor(SimpleSpanProcessor.create(exporter)).build().get("navigation")
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(
            FragmentActivityCallback29(FragmentCallback(FragmentTracerManager(tracer)))
        )
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup()

        activity.get().supportFragmentManager.beginTransaction().add(ShadeFragment(), "shade").commitNow()
        activity.pause()

        assertEquals(listOf("Created", "Paused"), spans.map { it.name })
        assertEquals("ShadeFragment", spans[0].attributes.get(RumConstant.NAVIGATION_FRAGMENT_NAME_KEY))
        assertEquals(
            listOf("fragmentPreAttached", "fragmentAttached", "fragmentCreated", "fragmentStarted", "fragmentResumed"),
            spans[0].events.map { it.name }
        )
        assertEquals(listOf("fragmentPaused"), spans[1].events.map { it.name })
    }
}
