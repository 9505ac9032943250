package com.splunk.rum.common.otel.http

import com.splunk.android.common.logger.Logger
import com.splunk.rum.common.storage.IAgentStorage

object AuthHeaderBuilder {

    private const val TOKEN_HEADER = "X-SF-Token"

    /**
     * The RUM access token header; empty, logged under [tag], when no token is stored.
     */
    fun buildHeaders(storage: IAgentStorage, tag: String): Map<String, String> {
        val token = storage.readRumAccessToken()
        if (token.isNullOrEmpty()) {
            Logger.d(tag, "buildHeaders() no access token")
            return emptyMap()
        }
        return mapOf(TOKEN_HEADER to token)
    }
}
