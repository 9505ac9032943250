/*
 * Carries one device's lifetime usage, charging and alert counters as a LogEvent and renders them
 * in two shapes. asMap keeps camelCase keys and the unsigned Kotlin values, while
 * asTelemetryRecord builds a JSONObject with snake_case keys, signed Int values and a receipt
 * timestamp fixed when the object was constructed. connectionId starts empty and is a var, so it
 * can be assigned after construction and before either rendering is used.
 */
package com.telnonex.scd.protocol.types

import com.telnonex.scd.protocol.LogEventPacketNameId
import org.json.JSONObject

class DeviceQualityDiagnosticEvent(
    val currentTime: Long,
    val firstUseTime: Long,
    val lastUseTime: Long,
    val totalTreatments: UInt,
    val totalUsageDuration: UInt,
    val totalWakeCycles: UInt,

    val totalBatteryChargeCycles: UInt,
    val totalBattery100Charged: UInt,
    val totalChargeTime: UInt,
    val avgTimeBetweenCharges: UInt,
    val totalLowBatteryAlerts: UInt,
    val totalDevicePausedCount: UInt,

    val totalDrops: UShort,
    val totalBatteryHealthAlerts: UShort,
    val totalElectricalDamageAlerts: UShort,
    val totalTempWarnings: UShort,
) : LogEvent {
    override val eventType: LogEventPacketNameId
        get() = LogEventPacketNameId.DEVICE_QUALITY_DIAGNOSTIC_EVENT

    /**
     * Several map keys differ from the property names, for example totalTreatments is published as
     * totalTreatmentCycles and totalDrops as totalDropAlerts; the toUInt and toUShort calls return
     * the same type, so values stay unsigned in the map.
     */
    override fun asMap(): Map<String, Any> {
        return mapOf(
            "currentTime" to currentTime,
            "firstUsage" to firstUseTime,
            "lastUsage" to lastUseTime,
            "totalTreatmentCycles" to totalTreatments.toUInt(),
            "totalUsageDuration" to totalUsageDuration.toUInt(),
            "totalWakeCycles" to totalWakeCycles.toUInt(),
            "totalBatteryChargeCycles" to totalBatteryChargeCycles.toUInt(),
            "totalBatteryFullyCharged" to totalBattery100Charged.toUInt(),
            "totalChargeTime" to totalChargeTime.toUInt(),
            "averageTimeBetweenCharges" to avgTimeBetweenCharges.toUInt(),
            "totalLowBatteryAlerts" to totalLowBatteryAlerts.toUInt(),
            "totalDevicePausedCount" to totalDevicePausedCount.toUInt(),
            "totalDropAlerts" to totalDrops.toUShort(),
            "totalBatteryHealthAlerts" to totalBatteryHealthAlerts.toUShort(),
            "totalElectricalDamageAlerts" to totalElectricalDamageAlerts.toUShort(),
            "totalTempWarnings" to totalTempWarnings.toUShort()
        )
    }

    override var connectionId: String = ""

    /**
     * Set once per instance at construction, as epoch milliseconds divided by 1000.0, so 12345 ms
     * gives 12.345 seconds.
     */
    val receivedTime = System.currentTimeMillis() / 1000.0 // in seconds

    override fun asTelemetryRecord(): JSONObject {
        val orderedJson = JSONObject()
        // Converting to Int drops the fraction, so 12.345 becomes 12, whereas the charge and
        // treatment records write the Double as it is.
        orderedJson.put("scd_received_timestamp", receivedTime.toInt())
        orderedJson.put("current_time_timestamp", currentTime)
        orderedJson.put("first_usage_timestamp", firstUseTime)
        orderedJson.put("last_usage_timestamp", lastUseTime)
        orderedJson.put("total_treatment_cycles", totalTreatments.toInt())
        orderedJson.put("total_usage_duration_secs", totalUsageDuration.toInt())
        orderedJson.put("total_wake_cycles", totalWakeCycles.toInt())
        orderedJson.put("total_battery_charge_cycles", totalBatteryChargeCycles.toInt())
        orderedJson.put("total_battery_100percent_charged", totalBattery100Charged.toInt())
        orderedJson.put("total_charge_time", totalChargeTime.toInt())
        orderedJson.put("average_time_between_charges_secs", avgTimeBetweenCharges.toInt())
        orderedJson.put("total_low_battery_alerts", totalLowBatteryAlerts.toInt())
        orderedJson.put("total_device_paused_count", totalDevicePausedCount.toInt())
        // UShort.toInt() gives 0 to 65535 and the mask keeps that range, so a count of 65535 is
        // written as 65535 rather than a negative number.
        orderedJson.put("total_drop_alerts", totalDrops.toInt() and 0xFFFF)
        orderedJson.put("total_battery_health_alerts", totalBatteryHealthAlerts.toInt() and 0xFFFF)

        return orderedJson
    }
}
