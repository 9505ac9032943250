package com.splunk.android.common.job

import android.app.job.JobInfo
import android.content.Context

/**
 * A kind of job the agent schedules with JobScheduler.
 */
interface JobType {

    fun createJobInfo(context: Context): JobInfo

    /**
     * How many jobs of this kind may be pending at once.
     */
    val jobNumberLimit: Long
}
