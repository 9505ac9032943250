/*
 * Runs the span upload job the way the system would, through runScheduledJob, against a local
 * CollectorStandIn, and checks what becomes of the stored span file. scheduleUpload writes the
 * file, gets a job id for the file's name from JobIdStorage and schedules the JobInfo from
 * UploadOtelSpanDataJob.createJobInfoBuilder. Each test then reads the request the collector
 * received, or its absence, and the job's finish flags. The collector URL and the access token
 * travel as system properties, and both are cleared after each test.
 */
package com.splunk.rum.common.otel.span

import android.app.job.JobScheduler
import com.splunk.android.common.job.JobIdStorage
import com.splunk.rum.collector.CollectorStandIn
import com.splunk.rum.common.otel.runScheduledJob
import com.splunk.rum.common.storage.AgentStorage
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UploadOtelSpanDataJobTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun clearSettings() {
        System.clearProperty(AgentStorage.TRACES_URL_PROPERTY)
        System.clearProperty(AgentStorage.ACCESS_TOKEN_PROPERTY)
    }

    private fun spanFile(id: String) = File(app.filesDir, "splunk/otel/span/$id")

    /** Stores span data as the agent's exporter would, and schedules its upload. */
    private fun scheduleUpload(id: String, data: ByteArray): Int {
        spanFile(id).apply { parentFile!!.mkdirs() }.writeBytes(data)
        // getOrCreateId is keyed by the file's name, and the same name goes to the job builder, so
        // the id and the file stay paired.
        val jobId = JobIdStorage.init(app, false).getOrCreateId(id)
        app.getSystemService(JobScheduler::class.java)!!
            .schedule(UploadOtelSpanDataJob.createJobInfoBuilder(app, jobId, id).build())
        return jobId
    }

    @Test
    fun postsStoredSpansToTheCollectorAndDeletesThem() {
        CollectorStandIn.start().use { collector ->
            System.setProperty(AgentStorage.TRACES_URL_PROPERTY, collector.url())
            System.setProperty(AgentStorage.ACCESS_TOKEN_PROPERTY, "token-1")
            val spans = byteArrayOf(0x0a, 0x02, 0x10, 0x20)
            val job = runScheduledJob(app, scheduleUpload("spans-1", spans))

            val request = collector.nextRequest()!!
            assertArrayEquals(spans, request.body)
            // The token set as a property must arrive as the X-SF-Token header.
            assertEquals("token-1", request.headers.getFirst("X-SF-Token"))
            assertTrue(job.isJobFinished)
            assertFalse(job.isRescheduleNeeded)
            assertFalse(spanFile("spans-1").exists())
        }
    }

    @Test
    fun dropsTheSpansWithoutRetryWhenTheCollectorRefuses() {
        // use closes the collector before the job runs, so the upload cannot be delivered. The job
        // still finishes without asking for a reschedule, and the file is gone, so a failed upload
        // is dropped and not retried.
        val url = CollectorStandIn.start().use { it.url() }
        System.setProperty(AgentStorage.TRACES_URL_PROPERTY, url)
        val job = runScheduledJob(app, scheduleUpload("spans-2", byteArrayOf(1)))

        assertTrue(job.isJobFinished)
        assertFalse(job.isRescheduleNeeded)
        assertFalse(spanFile("spans-2").exists())
    }
}
