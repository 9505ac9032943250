/*
 * Holds a session id and the time it is valid from. fromJSONObject throws JSONException when "id"
 * or "validFrom" is missing or of the wrong type.
 */
package com.splunk.rum.common.storage

import org.json.JSONException
import org.json.JSONObject

data class SessionId(
    val id: String,
    val validFrom: Long,
) {

    companion object {
        @Throws(JSONException::class)
        fun fromJSONObject(jsonObject: JSONObject): SessionId {
            val id = jsonObject.getString("id")
            val validFrom = jsonObject.getLong("validFrom")
            return SessionId(id, validFrom)
        }
    }
}
