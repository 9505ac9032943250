/*
 * Holds lifetime usage counters from a device history log, with the first and last usage times
 * stored as DateTime2 values. asMap nests each time through toMap and keeps the counters unsigned.
 * asTelemetryRecord flattens the times through toTelemetryTimestamp and widens the counters to
 * Long. The serial number appears only in the map output.
 */
package com.telnonex.scd.protocol.types

import com.telnonex.scd.protocol.LogEventPacketNameId
import org.json.JSONException
import org.json.JSONObject

class HistoryLogEvent(
    val firstUsage: DateTime2,
    val lastUsage: DateTime2,
    val totalTreatmentCycles: UShort,
    val totalUsageDurationSec: UInt,
    val totalWakeCycles: UInt,
    val totalBatteryChargeCycles: UInt,
    val totalBattery100Charged: UInt,
    val totalLowBatteryAlerts: UInt,
    val totalDevicePausedCount: UInt,
    val totalPressureAlerts: UInt,
    val totalMovementAlerts: UInt,
    val deviceSerialNumber: String
) : LogEvent {

    /**
     * Epoch seconds as a Double, captured at construction; 1700000000123 ms gives 1700000000.123.
     */
    val receivedTime = System.currentTimeMillis() / 1000.0
    /**
     * Not read by either serializer here.
     */
    override var connectionId: String = ""

    override val eventType: LogEventPacketNameId
        get() = LogEventPacketNameId.DEVICE_HISTORY_LOG_EVENT

    override fun asMap(): Map<String, Any?> {
        // Typed as Map<String, Any>, so every value placed here must be non-null.
        return mutableMapOf<String, Any>(
            "firstUsage" to firstUsage.toMap(),
            "lastUsage" to lastUsage.toMap(),
            "totalTreatments" to totalTreatmentCycles,
            "totalUsageDurationSeconds" to totalUsageDurationSec,
            "totalWakeCycles" to totalWakeCycles,
            "totalBatteryChargeCycles" to totalBatteryChargeCycles,
            "totalFullyChargedBattery" to totalBattery100Charged,
            "totalLowBatteryAlerts" to totalLowBatteryAlerts,
            "totalDevicePauses" to totalDevicePausedCount,
            "totalPressureAlerts" to totalPressureAlerts,
            "totalMovementAlerts" to totalMovementAlerts,
            "totalUsageDurationSeconds" to totalUsageDurationSec,
            "deviceSerialNumber" to deviceSerialNumber
        )
    }

    @Throws(JSONException::class)
    override fun asTelemetryRecord(): JSONObject {
        val json = JSONObject()
        json.put("scd_received_timestamp", receivedTime)
        json.put("first_usage_timestamp", firstUsage.toTelemetryTimestamp())
        json.put("last_usage_timestamp", lastUsage.toTelemetryTimestamp())
        // The one UShort counter fits in an Int. The UInt counters below go to Long because values
        // above 2147483647 would not fit an Int; 4294967295u stays 4294967295.
        json.put("total_treatment_cycles", totalTreatmentCycles.toInt())
        json.put("total_usage_duration_secs", totalUsageDurationSec.toLong())
        json.put("total_wake_cycles", totalWakeCycles.toLong())
        json.put("total_battery_charge_cycles", totalBatteryChargeCycles.toLong())
        json.put("total_battery_100percent_charged", totalBattery100Charged.toLong())
        json.put("total_low_battery_alerts", totalLowBatteryAlerts.toLong())
        json.put("total_device_paused_count", totalDevicePausedCount.toLong())
        json.put("total_pressure_alerts", totalPressureAlerts.toLong())
        json.put("total_movement_alerts", totalMovementAlerts.toLong())
        return json
    }
}
