/*
 * Holds one decoded treatment summary from a device log and renders it two ways. asMap gives
 * camelCase keys with the raw unsigned values and a dotted firmware string. asTelemetryRecord
 * gives snake_case keys with values widened to Int, plus the receive time and optional extra data.
 * Both read the same immutable constructor fields, and neither output includes the mutable
 * connectionId.
 */
package com.telnonex.scd.protocol.types

import com.telnonex.scd.protocol.LogEventPacketNameId
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

class HistoricalTreatmentSummaryEvent(
    val majorVersion: UByte,
    val minorVersion: UByte,
    val patchVersion: UByte,
    val startTime: Long,
    val endTime: Long,
    val treatmentUUID: UUID,
    val programmedDuration: UShort,
    val completedDuration: UShort,
    val noContactDuration: UShort,
    val actualTreatmentDuration: UShort,
    val avgCurrent: UShort,
    val avgRSET: UByte,
    val cccEventCount: UShort,
    val shortPauseCount: UByte,
    val mediumPauseCount: UByte,
    val longPauseCount: UByte,
    val dropCount: UByte,
    val scrubbingCount: UByte,
    val endedWithIdle: UByte,
    val pauseDelay: UShort,
    val engineUID: UInt,
    val relatedData: String
) : LogEvent {

    /**
     * Seconds since the Unix epoch as a Double, fixed when the object is built, so it marks
     * construction rather than serialization; 1700000000123 ms becomes 1700000000.123.
     */
    val receivedTime = System.currentTimeMillis() / 1000.0
    /**
     * Starts empty and is left for the caller to set; neither asMap nor asTelemetryRecord reads
     * it.
     */
    override var connectionId: String = ""

    override val eventType: LogEventPacketNameId
        get() = LogEventPacketNameId.HISTORICAL_TREATMENT_SUMMARY_EVENT

    override fun asMap(): Map<String, Any?> {
        // The three version bytes are joined with dots, so 2, 10 and 5 give "2.10.5"; the UUID and
        // unsigned numbers go in as they are, without conversion.
        return mutableMapOf(
            "firmwareVersion" to "$majorVersion.$minorVersion.$patchVersion",
            "startTime" to startTime,
            "endTime" to endTime,
            "treatmentUuid" to treatmentUUID,
            "programmedDuration" to programmedDuration,
            "completedDuration" to completedDuration,
            "deviceNotInContactDuration" to noContactDuration,
            "actualDuration" to actualTreatmentDuration,
            "averageCurrent" to avgCurrent,
            "averageRSET" to avgRSET,
            "cccEventCount" to cccEventCount,
            "pauseShortCount" to shortPauseCount,
            "pauseMediumCount" to mediumPauseCount,
            "pauseLongCount" to longPauseCount,
            "dropCount" to dropCount,
            "scrubAlertCount" to scrubbingCount,
            "idleTimeoutEnd" to endedWithIdle,
            "pauseDelay" to pauseDelay
        )
    }

    @Throws(JSONException::class)
    override fun asTelemetryRecord(): JSONObject {
        val json = JSONObject()
        json.put("scd_received_timestamp", receivedTime)
        // toInt widens each unsigned value so JSONObject stores a plain non-negative number; a
        // UByte of 255 stays 255 instead of turning into -1.
        json.put("firmware_version_major", majorVersion.toInt())
        json.put("firmware_version_minor", minorVersion.toInt())
        json.put("firmware_version_revision", patchVersion.toInt())
        json.put("start_timestamp", startTime)
        json.put("end_timestamp", endTime)
        // Locale.ROOT keeps the uppercased hex digits the same whatever the device locale is.
        json.put("treatment_uuid", treatmentUUID.toString().uppercase(Locale.ROOT))
        json.put("programmed_duration", programmedDuration.toInt())
        json.put("completed_duration", completedDuration.toInt())
        json.put("device_not_in_contact_duration", noContactDuration.toInt())
        json.put("actual_duration", actualTreatmentDuration.toInt())
        json.put("average_current", avgCurrent.toInt())
        json.put("average_rset", avgRSET.toInt())
        json.put("ccc_event_count", cccEventCount.toInt())
        json.put("pause_short_count", shortPauseCount.toInt())
        json.put("pause_medium_count", mediumPauseCount.toInt())
        json.put("pause_long_count", longPauseCount.toInt())
        json.put("drop_count", dropCount.toInt())
        json.put("scrub_alert_count", scrubbingCount.toInt())
        // Sent as a boolean, where any non-zero byte is true and only 0 is false.
        json.put("idle_timeout_end", endedWithIdle.toInt() != 0)
        json.put("pause_delay", pauseDelay.toInt())

        // An empty relatedData adds no extra_data key. Any other value must parse as a JSON
        // object, or JSONException is thrown and no record is returned.
        if (relatedData.isNotEmpty()) {
            json.put("extra_data", JSONObject(relatedData))
        }

        return json
    }
}
