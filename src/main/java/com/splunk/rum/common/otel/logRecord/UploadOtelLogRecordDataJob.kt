/*
 * Uploads stored OpenTelemetry log record files to the traces endpoint as an Android scheduled
 * job. createJobInfoBuilder puts a data id into the job extras; when the job starts, startUpload
 * reads that id back, then on a background executor looks up the base URL and the matching file
 * and POSTs it with auth headers. A successful upload, or any failure other than an unknown host,
 * deletes the stored data and finishes the job; an unknown host asks the scheduler to retry.
 * Stopping or destroying the job shuts the executor down and clears it, so the next upload builds
 * a fresh one.
 */
package com.splunk.rum.common.otel.logRecord

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import com.splunk.android.common.http.HttpClient
import com.splunk.android.common.http.model.Response
import com.splunk.android.common.job.JobIdStorage
import com.splunk.android.common.logger.Logger
import com.splunk.android.common.utils.extensions.safeSubmit
import com.splunk.android.common.utils.thread.NamedThreadFactory
import com.splunk.rum.common.otel.http.AuthHeaderBuilder
import com.splunk.rum.common.storage.AgentStorage
import com.splunk.rum.common.storage.IAgentStorage
import java.io.File
import java.net.UnknownHostException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class UploadOtelLogRecordDataJob : JobService() {
    private val storage: IAgentStorage by lazy { AgentStorage.attach(application) }
    private val jobIdStorage:JobIdStorage by lazy { JobIdStorage.init(application, false)}
    private val httpClient: HttpClient by lazy { HttpClient() }
    /**
     * Nullable so it can be dropped after onStopJob or onDestroy shuts it down and rebuilt on the
     * next start.
     */
    private var executor: ExecutorService? = null

    /**
     * Reuses the current executor unless it is null or already shut down; in that case it creates
     * and stores a new single-thread executor.
     */
    private fun getOrCreateExecutor(): ExecutorService {
        return if (executor == null || executor?.isShutdown == true) {
            Executors.newSingleThreadExecutor(NamedThreadFactory("uploadLogExecutor"))
                .also { executor = it }
        } else {
            return executor!!
        }
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        Logger.d(TAG, "onStopJob()")
        executor?.shutdownNow()
        executor = null
        // Returning true asks the scheduler to run the job again under its backoff criteria.
        return true
    }



    override fun onStartJob(params: JobParameters?): Boolean {
        Logger.d(TAG, "onStartJob()")
        startUpload(params)
        // Returning true tells the scheduler the work continues asynchronously, so each path in
        // startUpload ends by calling jobFinished.
        return true
    }

    private fun startUpload(params: JobParameters?) {
        if(params == null) {
            jobFinished(params, false)
            return
        }
        // This is the id that createJobInfoBuilder stored under DATA_SERIALIZE_KEY.
        val readId =
            params.extras?.getString(DATA_SERIALIZE_KEY)
        if(readId == null) {
            jobFinished(params, false)
            return
        }
        Logger.d(TAG) { "startUpload() id: $readId" }

        // The URL lookup, file lookup and network call run on the single-thread executor, not on
        // the thread that called onStartJob.
        getOrCreateExecutor().safeSubmit {
            val url = storage.readTracesBaseUrl()

            if (url == null) {
                Logger.d(TAG, "startUpload() url is not valid")
                jobFinished(params, false)
                return@safeSubmit
            }

            val file: File? = storage.getOtelLogDataFile(readId)

            if(file == null) {
                Logger.d(TAG, "startUpload() log file is not present")
                jobFinished(params, false)
                return@safeSubmit
            }

            val headers = AuthHeaderBuilder.buildHeaders(storage, TAG)
            httpClient.makePostRequest(url, emptyList(), headers, file, object: HttpClient.Callback {
                override fun onSuccess(response: Response) {
                    Logger.d(
                        TAG,
                        "startUpload() onSuccess: response=$response, code=${response.code}, body=${
                            String(
                                response.body
                            )
                        }"
                    )
                    // Drops both the job-id record and the stored file so the same data is not
                    // sent again, and false means no reschedule.
                    deleteData(readId)
                    jobFinished(params, false)
                }

                override fun onFailed(e: Exception) {
                    Logger.d(TAG, "startUpload() onFailed",e)

                    // Unknown host is treated as a connectivity problem, so the job is rescheduled
                    if(e is UnknownHostException) {
                        // The retry follows the backoff set in createJobInfoBuilder: an
                        // exponential policy starting at 60 s, e.g. 60 s, then 120 s, then 240 s.
                        jobFinished(params, true)
                    } else {
                        // Any other error discards the data permanently, so it is not retried.
                        deleteData(readId)
                        jobFinished(params, false)
                    }
                }

            })
        }
    }


    /**
     * Removes the id from the job id storage and deletes the stored log data for that id.
     */
    internal fun deleteData(id: String) {
        jobIdStorage.delete(id)
        storage.deleteOtelLogData(id)
    }

    /**
     * shutdownNow interrupts any upload that is still running, and clearing the field lets
     * getOrCreateExecutor build a new executor.
     */
    override fun onDestroy() {
        super.onDestroy()
        executor?.shutdownNow()
        executor = null
    }
    companion object {
        private const val DATA_SERIALIZE_KEY = "DATA"
        private const val TAG = "UploadOtelLogRecordDataJob"
        /**
         * 60 × 1000 ms, i.e. one minute.
         */
        private const val INITIAL_BACKOFF = 60L * 1000L

        /**
         * Returns a builder without scheduling it; the caller must still build and schedule the
         * job. The job runs on any network type and does not need charging.
         */
        fun createJobInfoBuilder(context:Context, jobId:Int, id: String): JobInfo.Builder {
            val builder = JobInfo.Builder(jobId,
                ComponentName(
                    context,
                    UploadOtelLogRecordDataJob::class.java
                )
            )
            val extras = PersistableBundle()
            extras.putString(DATA_SERIALIZE_KEY,id)
            return builder
                .setExtras(extras)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setBackoffCriteria(INITIAL_BACKOFF, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .setRequiresCharging(false)
        }
    }
}
