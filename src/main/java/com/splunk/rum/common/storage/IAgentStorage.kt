package com.splunk.rum.common.storage

import java.io.File

interface IAgentStorage {

    /**
     * The collector endpoint that spans and log records are posted to; null when none is set.
     */
    fun readTracesBaseUrl(): String?

    fun readRumAccessToken(): String?

    /**
     * The stored span data of [id], or null when there is none.
     */
    fun getOtelSpanDataFile(id: String): File?

    fun deleteOtelSpanData(id: String)

    /**
     * The stored log record data of [id], or null when there is none.
     */
    fun getOtelLogDataFile(id: String): File?

    fun deleteOtelLogData(id: String)
}
