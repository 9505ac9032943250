/*
 * Describes one charge session, with start and end DateTime2 values, battery percentages and
 * duration, as an open LogEvent that subclasses can override. asMap nests the times through
 * toMap(), while asTelemetryRecord converts them with toTelemetryTimestamp() and writes the
 * unsigned fields as non-negative Ints.
 */
package com.telnonex.scd.protocol.types

import com.telnonex.scd.protocol.LogEventPacketNameId
import org.json.JSONObject

open class HistoricalChargeEvent(
    val startTime: DateTime2,
    val endTime: DateTime2,
    val batteryChargeStartPercent: UByte,
    val batteryChargeEndPercent: UByte,
    val chargeDurationSec: UShort,
) : LogEvent {
    override val eventType: LogEventPacketNameId
        get() = LogEventPacketNameId.HISTORICAL_CHARGE_EVENT

    override fun asMap(): Map<String, Any> {
        return mapOf(
            "startTime" to startTime.toMap(),
            "endTime" to endTime.toMap(),
            "batteryChargeAtStart" to batteryChargeStartPercent.toUByte(),
            "batteryChargeAtEnd" to batteryChargeEndPercent.toUByte(),
            "chargeDurationSeconds" to chargeDurationSec.toUShort(),
        )
    }

    override var connectionId: String = ""

    /**
     * Captured at construction in fractional seconds; this record writes it to telemetry as the
     * Double, without truncation.
     */
    val receivedTime = System.currentTimeMillis() / 1000.0 // in seconds

    override fun asTelemetryRecord(): JSONObject {
        val orderedJson = JSONObject()
        orderedJson.put("scd_received_timestamp", receivedTime)
        orderedJson.put("charge_start_timestamp", startTime.toTelemetryTimestamp())
        orderedJson.put("charge_end_timestamp", endTime.toTelemetryTimestamp())
        orderedJson.put("charge_duration_secs", chargeDurationSec.toInt() and 0xFFFF)
        // A UByte percentage of 200 becomes Int 200 and stays 200 after masking with 0xFF, never a
        // negative value.
        orderedJson.put("charge_start_battery_percentage", batteryChargeStartPercent.toInt() and 0xFF)
        orderedJson.put("charge_end_battery_percentage", batteryChargeEndPercent.toInt() and 0xFF)

        return orderedJson
    }
}
