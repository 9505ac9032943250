/*
 * Builds an OpenTelemetry tracer whose spans go into an in-memory list, wires
 * FragmentTracerManager into the application through FragmentCallback and
 * FragmentActivityCallback29, and then drives a FragmentActivity through an add, a replace pushed
 * on the back stack, and a pop. The test checks each span's name together with its fragment-name
 * attribute, in order, and then the lifecycle events recorded on three of those spans.
 * SimpleSpanProcessor exports each span as soon as it ends, so the list holds spans in the order
 * in which they ended.
 */
package com.splunk.rum.integration.navigation.tracer.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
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

    /**
     * Open so that SkinFragment can subclass it. Each fragment returns a TextView, so both
     * fragments have a view and go through the view lifecycle callbacks.
     */
    open class ShadeFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            TextView(requireContext()).apply { text = javaClass.simpleName }
    }
    class SkinFragment : ShadeFragment()

    class ScreensActivity : FragmentActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // The root layout takes the CONTAINER id so that fragment transactions can target it.
            setContentView(FrameLayout(this).apply { id = CONTAINER })
        }
    }

    /**
     * Filled by the exporter below, which accepts every batch and reports success on flush and
     * shutdown.
     */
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
    fun navigatingBetweenFragmentsWithViewsGivesNavigationSpans() {
        val tracer = SdkTracerProvider.builder()
            .addSpanProcessor(SimpleSpanProcessor.create(exporter)).build().get("navigation")
        // Registered before the activity is built, because lifecycle callbacks added afterwards
        // would miss the activity's creation.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(
            FragmentActivityCallback29(FragmentCallback(FragmentTracerManager(tracer)))
        )
        val fragments = Robolectric.buildActivity(ScreensActivity::class.java).setup().get().supportFragmentManager

        fragments.beginTransaction().add(CONTAINER, ShadeFragment()).commitNow()
        // commit only queues the replace; executePendingTransactions runs it before the pop.
        fragments.beginTransaction().replace(CONTAINER, SkinFragment()).addToBackStack(null).commit()
        fragments.executePendingTransactions()
        // Popping undoes the replace: SkinFragment is destroyed and ShadeFragment's view is
        // created again.
        fragments.popBackStackImmediate()

        // ShadeFragment's pause, stop and view-destruction spans come from the replace, and
        // SkinFragment's own sequence comes from the pop. Restored ShadeFragment comes last
        // because ShadeFragment's view returns only after SkinFragment is destroyed.
        assertEquals(
            listOf(
                "Created ShadeFragment", "Paused ShadeFragment", "Stopped ShadeFragment", "ViewDestroyed ShadeFragment",
                "Created SkinFragment", "Paused SkinFragment", "Stopped SkinFragment", "ViewDestroyed SkinFragment",
                "Destroyed SkinFragment", "Restored ShadeFragment",
            ),
            spans.map { "${it.name} ${it.attributes.get(RumConstant.NAVIGATION_FRAGMENT_NAME_KEY)}" }
        )
        // spans[4] is Created SkinFragment, and it carries every step from pre-attach to resume.
        assertEquals(
            listOf("fragmentPreAttached", "fragmentAttached", "fragmentCreated", "fragmentViewCreated", "fragmentStarted", "fragmentResumed"),
            spans[4].events.map { it.name }
        )
        // spans[8], Destroyed SkinFragment, holds only the final teardown steps.
        assertEquals(listOf("fragmentDestroyed", "fragmentDetached"), spans[8].events.map { it.name })
        // spans[9], Restored ShadeFragment, starts at view creation, because the fragment instance
        // itself was never destroyed.
        assertEquals(listOf("fragmentViewCreated", "fragmentStarted", "fragmentResumed"), spans[9].events.map { it.name })
    }

    private companion object {
        /**
         * Any id works here as long as the layout and the transactions share it.
         */
        const val CONTAINER = 0x7f0a0001
    }
}
