package com.splunk.android.common.http

import com.splunk.android.common.http.model.Response
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Blocking HTTP client: the request runs on the calling thread, which then gets the callback.
 */
class HttpClient {

    /**
     * Posts the file's bytes to [url] with each of [extensions] appended as a path segment. Any
     * answer from the server, whatever its code, is a success; only a failed exchange calls onFailed.
     */
    fun makePostRequest(
        url: String,
        extensions: List<String>,
        headers: Map<String, String>,
        file: File,
        callback: Callback
    ) {
        val response = try {
            val target = URL(url + extensions.joinToString("") { "/$it" })
            val connection = target.openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setFixedLengthStreamingMode(file.length())
                headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
                connection.outputStream.use { out -> file.inputStream().use { it.copyTo(out) } }
                val code = connection.responseCode
                val stream = if (code >= 400) connection.errorStream else connection.inputStream
                Response(code, stream?.use { it.readBytes() } ?: ByteArray(0))
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            callback.onFailed(e)
            return
        }
        callback.onSuccess(response)
    }

    interface Callback {
        fun onSuccess(response: Response)
        fun onFailed(e: Exception)
    }
}
