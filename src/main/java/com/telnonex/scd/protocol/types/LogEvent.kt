/*
 * Contract shared by the decoded log events, with map and JSON telemetry forms, an event type and
 * a settable connection id.
 */
package com.telnonex.scd.protocol.types

import com.telnonex.scd.protocol.LogEventPacketNameId
import org.json.JSONException
import org.json.JSONObject

interface LogEvent {
    fun asMap(): Map<String, Any?>
    @Throws(JSONException::class)
    fun asTelemetryRecord(): JSONObject
    val eventType: LogEventPacketNameId
    var connectionId: String
}
