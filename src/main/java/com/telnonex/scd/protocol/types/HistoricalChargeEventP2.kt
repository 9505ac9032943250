/*
 * Variant of HistoricalChargeEvent whose start and end times arrive as raw UInt values instead of
 * DateTime2. It passes DateTime2.now() to the base constructor to fill its parameters, then
 * overrides asMap and asTelemetryRecord to use startTimeP2 and endTimeP2. receivedTime,
 * connectionId and the percentage and duration fields come from the base class.
 */
package com.telnonex.scd.protocol.types

import com.telnonex.scd.protocol.LogEventPacketNameId
import org.json.JSONObject

class HistoricalChargeEventP2(
    val startTimeP2: UInt,
    val endTimeP2: UInt,
    batteryChargeStartPercent: UByte,
    batteryChargeEndPercent: UByte,
    chargeDurationSec: UShort
) : HistoricalChargeEvent(
    DateTime2.now(), // unused since overridden in asMap and asTelemetryRecord
    DateTime2.now(), // unused since overridden in asMap and asTelemetryRecord
    batteryChargeStartPercent,
    batteryChargeEndPercent,
    chargeDurationSec
) {
    /**
     * Returns the same event type as the base class, so the type tag alone does not tell the two
     * charge formats apart.
     */
    override val eventType: LogEventPacketNameId
        get() = LogEventPacketNameId.HISTORICAL_CHARGE_EVENT

    override fun asMap(): Map<String, Any> {
        return mapOf(
            "startTime" to startTimeP2,
            "endTime" to endTimeP2,
            "batteryChargeAtStart" to batteryChargeStartPercent.toUByte(),
            "batteryChargeAtEnd" to batteryChargeEndPercent.toUByte(),
            "chargeDurationSeconds" to chargeDurationSec.toUShort(),
        )
    }

    override fun asTelemetryRecord(): JSONObject {
        val orderedJson = JSONObject()
        orderedJson.put("scd_received_timestamp", receivedTime)
        // The raw UInt times are written as plain numbers, without toTelemetryTimestamp().
        orderedJson.put("charge_start_timestamp", startTimeP2.toLong())
        // toLong() keeps the full unsigned range, so a UInt of 4294967295 is written as 4294967295
        // rather than -1.
        orderedJson.put("charge_end_timestamp", endTimeP2.toLong())
        orderedJson.put("charge_duration_secs", chargeDurationSec.toInt() and 0xFFFF)
        orderedJson.put("charge_start_battery_percentage", batteryChargeStartPercent.toInt() and 0xFF)
        orderedJson.put("charge_end_battery_percentage", batteryChargeEndPercent.toInt() and 0xFF)

        return orderedJson
    }
}
