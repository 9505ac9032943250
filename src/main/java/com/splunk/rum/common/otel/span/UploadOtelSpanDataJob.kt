/*
 * Uploads one stored span data file to the traces endpoint as a scheduled Android job.
 * createJobInfoBuilder stores the file's id in the job extras, and startUpload reads that id back.
 * It then reads the URL and file from storage on a single-thread executor and posts the file
 * through HttpClient. Each outcome ends with jobFinished: only an UnknownHostException asks for a
 * retry, and every other end deletes the data or leaves nothing to upload. onStopJob and onDestroy
 * shut the executor down, and getOrCreateExecutor builds a new one when the job next starts.
 */
package com.splunk.rum.common.otel.span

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
import java.net.UnknownHostException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class UploadOtelSpanDataJob : JobService() {
    companion object {
        private const val TAG = "UploadOtelSpanDataJob"
        private const val DATA_SERIALIZE_KEY = "DATA"
        /**
         * Under the exponential policy, retries wait about 60 s, then 120 s, then 240 s, and so
         * on.
         */
        private const val INITIAL_BACKOFF: Long = 60 * 1000

        /**
         * The caller supplies the job id and must still build and schedule the returned builder;
         * the span data id travels in the extras under DATA_SERIALIZE_KEY.
         */
        fun createJobInfoBuilder(context: Context, jobId: Int, id: String): JobInfo.Builder {
            val builder = JobInfo.Builder(jobId, ComponentName(context, UploadOtelSpanDataJob::class.java))
            val bundle = PersistableBundle()
            bundle.putString(DATA_SERIALIZE_KEY, id)
            return builder
                .setExtras(bundle)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setBackoffCriteria(INITIAL_BACKOFF, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .setRequiresCharging(false)
        }
    }

    /**
     * Lazy, so storage is first attached inside the executor task rather than when the service is
     * created.
     */
    private val storage: IAgentStorage by lazy {
        AgentStorage.attach(application)
    }
    private val jobIdStorage: JobIdStorage by lazy {
        JobIdStorage.init(application, false)
    }
    private val httpClient: HttpClient by lazy { HttpClient() }

    /**
     * Stays null until the first upload and is cleared again on stop or destroy.
     */
    private var executor: ExecutorService? = null

    /**
     * Returning true tells the system the work continues asynchronously, so every path in
     * startUpload must end with jobFinished.
     */
    override fun onStartJob(params: JobParameters?): Boolean {
        Logger.d(TAG, "onStartJob()")
        startUpload(params)
        return true
    }

    /**
     * Returning true asks the system to reschedule under the backoff criteria, and shutdownNow
     * interrupts any upload still running.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        Logger.d(TAG, "onStopJob()")
        executor?.shutdownNow()
        executor = null
        return true
    }

    /**
     * A shut-down executor cannot accept tasks, so a job restarted after onStopJob gets a fresh
     * one.
     */
    private fun getOrCreateExecutor(): ExecutorService {
        val exec = executor
        if (exec != null && !exec.isShutdown) {
            return exec
        }
        val newExecutor = Executors.newSingleThreadExecutor(NamedThreadFactory("uploadSpanExecutor"))
        executor = newExecutor
        return newExecutor
    }

    /**
     * Without params or an id there is nothing to upload, so the job ends without a retry.
     */
    private fun startUpload(params: JobParameters?) {
        if (params == null) {
            jobFinished(params, false)
            return
        }
        val id: String? = params.extras?.getString(DATA_SERIALIZE_KEY)
        if (id == null) {
            jobFinished(params, false)
            return
        }

        Logger.d(TAG) { "startUpload() id: $id" }
        getOrCreateExecutor().safeSubmit {
            val url = storage.readTracesBaseUrl()
            if (url == null) {
                Logger.d(TAG, "startUpload() url is not valid")
                jobFinished(params, false)
                return@safeSubmit
            }
            val spanDataFile = storage.getOtelSpanDataFile(id)
            if (spanDataFile == null) {
                Logger.d(TAG, "startUpload() span file is not present")
                jobFinished(params, false)
                return@safeSubmit
            }
            val headers = AuthHeaderBuilder.buildHeaders(storage, TAG)
            httpClient.makePostRequest(
                url = url,
                extensions = emptyList(),
                headers = headers,
                file = spanDataFile,
                callback = object : HttpClient.Callback {
                    override fun onSuccess(response: Response) {
                        Logger.d(TAG) { "startUpload() onSuccess: response=$response, code=${response.code}, body=${String(response.body)}" }
                        // the response code is not checked
                        deleteData(id)
                        jobFinished(params, false)
                    }

                    // Only an UnknownHostException, such as having no DNS, keeps the data and
                    // retries. Any other exception deletes the file and job id for good.
                    override fun onFailed(e: Exception) {
                        Logger.d(TAG, "startUpload() onFailed", e)
                        if (e is UnknownHostException) {
                            jobFinished(params, true)
                        } else {
                            deleteData(id)
                            jobFinished(params, false)
                        }
                    }
                }
            )
        }
    }

    /**
     * Clears both the job id record and the stored span data, so this id is neither retried nor
     * uploaded again.
     */
    private fun deleteData(id: String) {
        jobIdStorage.delete(id)
        storage.deleteOtelSpanData(id)
    }

    override fun onDestroy() {
        super.onDestroy()
        executor?.shutdownNow()
        executor = null
    }
}
