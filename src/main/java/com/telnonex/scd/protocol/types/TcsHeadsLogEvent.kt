/*
 * Holds one TCS head's usage totals, id and last-use date, and renders them two ways: asMap gives
 * an insertion-ordered map of the raw unsigned values plus a nested date map, while
 * asTelemetryRecord builds a JSON record with snake-case keys, signed numbers and the receive
 * time.
 */
package com.telnonex.scd.protocol.types

import com.telnonex.scd.protocol.LogEventPacketNameId

import java.util.LinkedHashMap

import org.json.JSONObject

/**
 * Log event from TCS heads.
 */
class TcsHeadsLogEvent(
    val totalDurationOfUsageSec: UInt,
    val totalTreatments: UShort,
    val tcsHeadId: String,
    val lastUsedStartDate: DateTime2
) : LogEvent {
    override var connectionId: String = ""
    /**
     * Set once when the object is built, in seconds since the epoch with a millisecond fraction,
     * so 1500 ms becomes 1.5.
     */
    val receivedTime: Double = System.currentTimeMillis() / 1000.0

    override val eventType: LogEventPacketNameId
        get() = LogEventPacketNameId.TCS_HEADS_LOG_EVENT

    override fun asMap(): Map<String, Any> {
        val map = LinkedHashMap<String, Any>()
        map.put("totalUsageDurationSeconds", totalDurationOfUsageSec)
        map.put("totalTreatments", totalTreatments)
        map.put("tcsHeadId", tcsHeadId)
        map.put("lastUsedStartDate", lastUsedStartDate.toMap())
        return map
    }

    override fun asTelemetryRecord(): JSONObject = JSONObject().apply {
        put("scd_received_timestamp", receivedTime)
        put("head_id", tcsHeadId)
        put("total_duration_of_usage_secs", totalDurationOfUsageSec.toLong())
        put("total_treatments", totalTreatments.toInt())
        put("last_used_start_timestamp", lastUsedStartDate.toTelemetryTimestamp())
    }
}
