/*
 * Holds six device quality alert counters and a creation time. The creation time defaults to the
 * current UTC wall-clock time when none is passed, and only asTelemetryRecord converts it, through
 * toUnixEpochUTCTimestamp. asMap carries just the six counters.
 */
package com.telnonex.scd.protocol.types

import com.telnonex.scd.extensions.toUnixEpochUTCTimestamp
import com.telnonex.scd.protocol.LogEventPacketNameId
import org.json.JSONException
import org.json.JSONObject
import java.time.LocalDateTime
import java.time.ZoneOffset

class QualityLogEvent(
    val dropAlerts: UShort,
    val motorAlerts: UShort,
    val batteryHealthAlerts: UShort,
    val electricalDamageAlerts: UShort,
    val temperatureWarnings: UShort,
    val waterIngressWarnings: UShort,
    val logEventCreationDate: LocalDateTime = LocalDateTime.now(ZoneOffset.UTC)
) : LogEvent {

    /**
     * Seconds since the epoch as a Double, set when the object is built.
     */
    val receivedTime = System.currentTimeMillis() / 1000.0
    override var connectionId: String = ""

    override val eventType: LogEventPacketNameId
        get() = LogEventPacketNameId.QUALITY_LOG_EVENT

    override fun asMap(): Map<String, Any?> {
        return mutableMapOf<String, Any>(
            "dropAlerts" to dropAlerts,
            "motorAlerts" to motorAlerts,
            "batteryHealthAlerts" to batteryHealthAlerts,
            "electricalDamageAlerts" to electricalDamageAlerts,
            "temperatureWarnings" to temperatureWarnings,
            "waterIngressWarnings" to waterIngressWarnings
        )
    }

    @Throws(JSONException::class)
    override fun asTelemetryRecord(): JSONObject {
        val json = JSONObject()
        json.put("scd_received_timestamp", receivedTime)
        json.put("quality_record_timestamp", logEventCreationDate.toUnixEpochUTCTimestamp())
        // Counters are widened to Int for JSON, so a UShort of 65535 stays 65535.
        json.put("drop_alert_count", dropAlerts.toInt())
        json.put("motor_alert_count", motorAlerts.toInt())
        json.put("battery_health_alert_count", batteryHealthAlerts.toInt())
        json.put("electrical_damage_alert_count", electricalDamageAlerts.toInt())
        json.put("temp_warning_alert_count", temperatureWarnings.toInt())
        json.put("water_ingress_warning_alert_count", waterIngressWarnings.toInt())
        return json
    }
}
