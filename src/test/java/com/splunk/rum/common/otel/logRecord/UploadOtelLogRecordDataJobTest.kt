/*
 * Checks that a job built by UploadOtelLogRecordData, scheduled with JobScheduler and run through
 * runScheduledJob, posts a stored log file's bytes unchanged to a local CollectorStandIn and then
 * deletes the file. The collector URL reaches the job through a system property, which
 * clearSettings removes after each test so that later tests don't inherit it.
 */
package com.splunk.rum.common.otel.logRecord

import android.app.job.JobScheduler
import com.splunk.android.common.job.JobIdStorage
import com.splunk.rum.collector.CollectorStandIn
import com.splunk.rum.common.otel.runScheduledJob
import com.splunk.rum.common.storage.AgentStorage
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UploadOtelLogRecordDataJobTest {

    @After
    fun clearSettings() {
        System.clearProperty(AgentStorage.TRACES_URL_PROPERTY)
    }

    @Test
    fun postsStoredLogRecordsToTheCollectorAndDeletesThem() {
        val app = RuntimeEnvironment.getApplication()
        CollectorStandIn.start().use { collector ->
            System.setProperty(AgentStorage.TRACES_URL_PROPERTY, collector.url())
            val logs = """{"resourceLogs":[]}""".toByteArray()
            // The file's name, logs-1, is the same name that is handed to UploadOtelLogRecordData
            // below, and that is what ties the job to this file.
            val file = File(app.filesDir, "splunk/otel/log/logs-1").apply { parentFile!!.mkdirs() }
            file.writeBytes(logs)
            val jobIdStorage = JobIdStorage.init(app, false)
            val jobInfo = UploadOtelLogRecordData("logs-1", jobIdStorage).createJobInfo(app)
            app.getSystemService(JobScheduler::class.java)!!.schedule(jobInfo)

            // runScheduledJob fails the test unless onStartJob returns true, and it waits up to
            // five seconds for the job to finish.
            val job = runScheduledJob(app, jobInfo.id)

            assertArrayEquals(logs, collector.nextRequest()!!.body)
            assertTrue(job.isJobFinished)
            // False means the job finished without asking JobScheduler to run it again.
            assertFalse(job.isRescheduleNeeded)
            assertFalse(file.exists())
        }
    }
}
