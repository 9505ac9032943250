/*
 * Configuration comes from JVM system properties. Span and log record data live in per-id files
 * under filesDir/splunk/otel. Lookups return a file only when a regular file exists there. Deletes
 * ignore File.delete's result, so removing a missing id does nothing.
 */
package com.splunk.rum.common.storage

import android.app.Application
import java.io.File

/**
 * The agent's storage in the app's files folder. The endpoint and access token come from the
 * system properties [TRACES_URL_PROPERTY] and [ACCESS_TOKEN_PROPERTY].
 */
class AgentStorage private constructor(application: Application) : IAgentStorage {

    private val otelDir = File(application.filesDir, "splunk/otel")

    override fun readTracesBaseUrl(): String? = System.getProperty(TRACES_URL_PROPERTY)

    override fun readRumAccessToken(): String? = System.getProperty(ACCESS_TOKEN_PROPERTY)

    /**
     * Example: id "abc" maps to filesDir/splunk/otel/span/abc.
     */
    override fun getOtelSpanDataFile(id: String): File? = existing(File(otelDir, "span/$id"))

    override fun deleteOtelSpanData(id: String) {
        File(otelDir, "span/$id").delete()
    }

    override fun getOtelLogDataFile(id: String): File? = existing(File(otelDir, "log/$id"))

    override fun deleteOtelLogData(id: String) {
        File(otelDir, "log/$id").delete()
    }

    /**
     * A missing path and a directory both give null.
     */
    private fun existing(file: File): File? = file.takeIf { it.isFile }

    companion object {
        const val TRACES_URL_PROPERTY = "splunk.rum.tracesUrl"
        const val ACCESS_TOKEN_PROPERTY = "splunk.rum.accessToken"

        /**
         * The constructor is private, so this is the only way to get an instance, and each call
         * builds a new one.
         */
        fun attach(application: Application): IAgentStorage = AgentStorage(application)
    }
}
