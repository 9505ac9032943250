/*
 * Records one completed treatment session, including firmware version, start time, slot, UUID,
 * programmed duration, pause count, head and name, per-zone alert tallies and an optional JSON
 * payload. asMap gives nested Kotlin values, with zones as an array of maps, while
 * asTelemetryRecord builds a JSONObject with snake_case keys, a JSONArray of zone objects and,
 * when relatedData is non-empty, the parsed payload under extra_data.
 */
package com.telnonex.scd.protocol.types

import com.telnonex.scd.protocol.LogEventPacketNameId
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class HistoricalTreatmentEvent(
    val odmEnum: UByte,
    val firmwareMajorVersion: UByte,
    val firmwareMinorVersion: UByte,
    val firmwarePatchRevisionVersion: UByte,
    val startTime: DateTime2,
    val treatmentSlotStartTypeEnum: UByte,
    val treatmentUUID: UUID,
    val programmedTreatmentDuration: UShort,
    val pauseCount: UByte,
    val tcsHeadId: String,
    val treatmentName: String,
    val treatmentZones: List<TreatmentZone>,
    val relatedData: String // JSON string
) : LogEvent {
    override val eventType: LogEventPacketNameId
        get() = LogEventPacketNameId.HISTORICAL_TREATMENT_EVENT

    /**
     * The three firmware bytes are joined with dots, so 2, 10 and 3 give "2.10.3"; treatmentUUID
     * stays a UUID object here, unlike telemetry where it becomes a string.
     */
    override fun asMap(): Map<String, Any> {
        return mapOf(
            "odmCode" to odmEnum.toUByte(),
            "firmwareVersion" to "${firmwareMajorVersion.toUByte()}.${firmwareMinorVersion.toUByte()}.${firmwarePatchRevisionVersion.toUByte()}",
            "startTime" to startTime.toMap(),
            "treatmentSlotNumber" to treatmentSlotStartTypeEnum.toUByte(),
            "treatmentUUID" to treatmentUUID,
            "programmedTreatmentDurationSeconds" to programmedTreatmentDuration.toUShort(),
            "pauseCount" to pauseCount.toUByte(),
            "tcsHeadId" to tcsHeadId,
            "treatmentName" to treatmentName,
            "zoneAlertDetails" to treatmentZones.map { zone ->
                mapOf(
                    "facialAreaBitMask" to zone.facialAreaBitMask.toUInt(),
                    "completedDuration" to zone.completedDuration.toUByte(),
                    "accelerometerAlerts" to zone.accelerationAlertTally.toUByte(),
                    "pressureAlerts" to zone.pressureAlertTally.toUByte(),
                    "noMovementTime" to zone.noMovementTime.toUByte(),
                    "noPressureTime" to zone.noPressureTime.toUByte(),
                )
            }.toTypedArray()
        )
    }

    override var connectionId: String = ""

    val receivedTime = System.currentTimeMillis() / 1000.0 // in seconds

    override fun asTelemetryRecord(): JSONObject {
        val orderedJson = JSONObject()
        orderedJson.put("scd_received_timestamp", receivedTime)
        // odm_enum is not included in the telemetry
        orderedJson.put("firmware_version_major", firmwareMajorVersion.toInt() and 0xFF)
        orderedJson.put("firmware_version_minor", firmwareMinorVersion.toInt() and 0xFF)
        orderedJson.put("firmware_version_revision", firmwarePatchRevisionVersion.toInt() and 0xFF)
        orderedJson.put("treatment_start_timestamp", startTime.toTelemetryTimestamp())
        orderedJson.put("treatment_slot", treatmentSlotStartTypeEnum.toInt() and 0xFF)
        // UUID.toString() yields lowercase hex, which is uppercased here, so every letter in the
        // telemetry value is a capital.
        orderedJson.put("treatment_uuid", treatmentUUID.toString().uppercase())
        orderedJson.put("treatment_duration_secs", programmedTreatmentDuration.toInt() and 0xFFFF)
        orderedJson.put("pause_count", pauseCount.toInt() and 0xFF)
        orderedJson.put("head_id", tcsHeadId)
        orderedJson.put("treatment_name", treatmentName)

        // Zones are written in list order; an empty treatmentZones list still yields an empty
        // zones array rather than leaving the key out.
        val zonesArray = JSONArray()
        for (zone in treatmentZones) {
            val zoneJson = JSONObject()
            // Masking with 0xFFFFFFFFL keeps the low 32 bits as a non-negative Long, so a bit mask
            // with its top bit set is written as a value up to 4294967295 instead of a negative
            // number.
            zoneJson.put("zone_subarea", zone.facialAreaBitMask.toLong() and 0xFFFFFFFFL)
            zoneJson.put("duration_secs", zone.completedDuration.toInt() and 0xFF)
            zoneJson.put("accelerometer_alert_count", zone.accelerationAlertTally.toInt() and 0xFF)
            zoneJson.put("pressure_alert_count", zone.pressureAlertTally.toInt() and 0xFF)
            zoneJson.put("no_movement_time_secs", zone.noMovementTime.toInt() and 0xFF)
            zoneJson.put("no_pressure_time_secs", zone.noPressureTime.toInt() and 0xFF)
            zonesArray.put(zoneJson)
        }
        orderedJson.put("zones", zonesArray)

        // An empty string skips extra_data entirely; any non-empty value must be a JSON object,
        // since the JSONObject constructor throws JSONException otherwise and no record is
        // returned.
        if (relatedData.length > 0) {
            val jsonData = JSONObject(relatedData)
            orderedJson.put("extra_data", jsonData)
        }

        return orderedJson
    }
}
