/*
 * Describes a log-record upload job for one id, building its JobInfo with a job id that
 * JobIdStorage gets or creates for that id.
 */
package com.splunk.rum.common.otel.logRecord

import android.app.job.JobInfo
import android.content.Context

import com.splunk.android.common.job.JobIdStorage
import com.splunk.android.common.job.JobType

data class UploadOtelLogRecordData(val id: String, val jobIdStorage: JobIdStorage) : JobType {
    /**
     * The same id both selects the stored job id and goes to the builder.
     */
    override fun createJobInfo(context: Context): JobInfo =
        UploadOtelLogRecordDataJob.createJobInfoBuilder(context, jobIdStorage.getOrCreateId(id), id).build()
    override val jobNumberLimit: Long
        get() = 80
}
