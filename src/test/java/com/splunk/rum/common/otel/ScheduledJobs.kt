package com.splunk.rum.common.otel

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.Context
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowJobService

/**
 * Runs a job that JobScheduler holds, as the system would: starts the service that the manifest
 * declares for it, hands it the job's parameters and waits until the job has finished.
 */
internal fun runScheduledJob(context: Context, jobId: Int): ShadowJobService {
    val job = context.getSystemService(JobScheduler::class.java)!!.getPendingJob(jobId)!!
    val declared = context.packageManager.getServiceInfo(job.service, 0)
    assertEquals(JobService.PERMISSION_BIND, declared.permission)
    @Suppress("UNCHECKED_CAST")
    val service = Robolectric.buildService(Class.forName(declared.name) as Class<JobService>).create().get()
    val params = JobParameters(null, null, job.id, job.extras, Bundle(), null, 0, false, false, false, null, null, null)
    val shadow = Shadow.extract<ShadowJobService>(service)
    assertTrue(service.onStartJob(params))
    val deadline = System.currentTimeMillis() + 5_000
    while (!shadow.isJobFinished && System.currentTimeMillis() < deadline) Thread.sleep(10)
    return shadow
}
