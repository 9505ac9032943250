/*
 * Turns the payload of an incoming log-event packet into one of several typed event records.
 * parseEvent picks a private parser from the packet's log event id. Each parser builds a
 * PayloadReader over the payload, reads its fields in wire order and logs each value. Only after
 * all reads does it shift the time fields by the optional deltaTimeCorrection: DateTime2 times go
 * through applyCorrection, and raw 32-bit times are added to in a Long. The treatment summary
 * parser also loads, rewrites and by default removes stored debug info and related data keyed by
 * treatment ids, and folds them into its result.
 */
package com.telnonex.scd.protocol.parsers

import com.telnonex.Logger
import com.telnonex.scd.EngineError
import com.telnonex.scd.EngineException
import com.telnonex.scd.protocol.IncomingPacket
import com.telnonex.scd.protocol.LogEventPacketNameId
import com.telnonex.scd.protocol.OdmCode
import com.telnonex.scd.protocol.PayloadReader
import com.telnonex.scd.protocol.TypesValidator
import com.telnonex.scd.protocol.types.DateTime2
import com.telnonex.scd.protocol.types.DeviceQualityDiagnosticEvent
import com.telnonex.scd.protocol.types.HistoricalChargeEvent
import com.telnonex.scd.protocol.types.HistoricalChargeEventP2
import com.telnonex.scd.protocol.types.HistoricalTreatmentEvent
import com.telnonex.scd.protocol.types.HistoricalTreatmentSummaryEvent
import com.telnonex.scd.protocol.types.HistoryLogEvent
import com.telnonex.scd.protocol.types.LogEvent
import com.telnonex.scd.protocol.types.QualityLogEvent
import com.telnonex.scd.protocol.types.TcsHeadsLogEvent
import com.telnonex.scd.protocol.types.TreatmentZone
import com.telnonex.utils.ByteSpan
import com.telnonex.utils.DebugInfo
import com.telnonex.utils.Utils

/**
 * Holds no state; all parsing lives in the companion, so callers use LogEventsParser.parseEvent
 * without creating an instance.
 */
class LogEventsParser
{
    companion object
    {
        // Routes the packet to the parser for its log event id. The when is an expression with no
        // else branch, so it must cover every id, and a new id will not compile until it gets a
        // branch here. protocol reaches only the charge parser, which uses it to pick the payload
        // layout. The quality log parser gets no correction because it reads no times. The summary
        // branch passes true, so summary parsing through this path removes the stored data it
        // used. A null deltaTimeCorrection leaves every time as the device sent it.
        @Suppress("NewApi")
        fun parseEvent(packet: IncomingPacket, protocol: Int, deltaTimeCorrection: Long?): LogEvent = when (packet.logEventPacketNameId) {
            LogEventPacketNameId.DEVICE_HISTORY_LOG_EVENT -> parseDeviceHistoryLogEvent(packet.payload, deltaTimeCorrection)
            LogEventPacketNameId.TCS_HEADS_LOG_EVENT -> parseTCSHeadsLogEvent(packet.payload, deltaTimeCorrection)
            LogEventPacketNameId.HISTORICAL_TREATMENT_EVENT -> parseHistoricalTreatmentEvent(packet.payload, deltaTimeCorrection)
            LogEventPacketNameId.HISTORICAL_CHARGE_EVENT -> parseHistoricalChargeEvent(packet.payload, protocol, deltaTimeCorrection)
            LogEventPacketNameId.QUALITY_LOG_EVENT -> parseQualityLogEvent(packet.payload)
            LogEventPacketNameId.DEVICE_QUALITY_DIAGNOSTIC_EVENT -> parseDeviceQualityDiagnosticEvent(packet.payload, deltaTimeCorrection)
            LogEventPacketNameId.HISTORICAL_TREATMENT_SUMMARY_EVENT -> parseHistoricalTreatmentSummaryEvent(packet.payload, deltaTimeCorrection, true)
        }

        /**
         * This is used to parse device USAGE values (e.g. "how long has the Pagasus been used for?").  This is not to do
         * with treatment event values such as "how long this TCS head has been in use?". Treatment event values exists in
         * different independent structure.
         */
        private fun parseDeviceHistoryLogEvent(payload: ByteSpan, deltaTimeCorrection: Long?): HistoryLogEvent
        {
            // The sequence of reads below is the payload layout. Reordering, adding or removing a
            // read, or changing its width, shifts every field after it; this holds for every
            // parser in this class.
            val reader = PayloadReader(payload)

            var firstUsageTime = reader.readDateTime2()
            Logger.info("First usage: ${firstUsageTime.toMap()}")

            var lastUsageTime = reader.readDateTime2()
            Logger.info("Last usage: ${lastUsageTime.toMap()}")

            // The treatment cycle count is the only 16-bit counter in this event; the counters
            // that follow are all UInt32.
            val totalTreatmentCycles = reader.readUInt16()
            Logger.info("Total treatment cycles: $totalTreatmentCycles")

            val totalUsageDuration = reader.readUInt32()
            Logger.info("Total usage duration: $totalUsageDuration")

            val totalWakeCycles = reader.readUInt32()
            Logger.info("Total wake cycles: $totalWakeCycles")

            val totalChargeCycles = reader.readUInt32()
            Logger.info("Total charge cycles: $totalChargeCycles")

            val totalFullChargeCycles = reader.readUInt32()
            Logger.info("Total 100% charge cycles: $totalFullChargeCycles")

            val totalLowBatteryAlerts = reader.readUInt32()
            Logger.info("Total low battery alerts: $totalLowBatteryAlerts")

            val totalPausedCount = reader.readUInt32()
            Logger.info("Total paused count: $totalPausedCount")

            val totalPressureAlerts = reader.readUInt32()
            Logger.info("Total pressure alerts: $totalPressureAlerts")

            val totalMovementAlerts = reader.readUInt32()
            Logger.info("Total movement alerts: $totalMovementAlerts")

            val deviceSerialNumber = reader.readString()
            Logger.info("Device serial number: $deviceSerialNumber")

            // Correction runs after every field has been read, so it never affects the read
            // sequence. With a null correction both usage times are returned as read.
            if(deltaTimeCorrection != null)
            {
                firstUsageTime = firstUsageTime.applyCorrection(deltaTimeCorrection)
                Logger.info("First usage time post correction: ${firstUsageTime.toMap()}")

                lastUsageTime = lastUsageTime.applyCorrection(deltaTimeCorrection)
                Logger.info("Last usage time post correction: ${lastUsageTime.toMap()}")
            }

            return HistoryLogEvent(
                firstUsageTime,
                lastUsageTime,
                totalTreatmentCycles,
                totalUsageDuration,
                totalWakeCycles,
                totalChargeCycles,
                totalFullChargeCycles,
                totalLowBatteryAlerts,
                totalPausedCount,
                totalPressureAlerts,
                totalMovementAlerts,
                deviceSerialNumber
            )
        }

        /**
         * This is used to parse device USAGE values (e.g. "how long has this TCS head been used for?") This is not to
         * do with treatment event values such as "how long this TCS head has been in use in this treatment?". Treatment
         * event values exists in different independent structure.
         */
        private fun parseTCSHeadsLogEvent(payload: ByteSpan, deltaTimeCorrection: Long?): TcsHeadsLogEvent
        {
            val reader = PayloadReader(payload)

            val totalUsageDuration = reader.readUInt32()
            Logger.info("Usage duration: $totalUsageDuration")

            val totalTreatments = reader.readUInt16()
            Logger.info("Total treatments: $totalTreatments")

            // A fixed size of 16u means the read after it lands at the same offset whatever text
            // the head id holds.
            val tcsHeadID = reader.readFixedSizedString(16u)
            Logger.info("TCS head id: $tcsHeadID")

            var lastUsedTime = reader.readDateTime2()
            Logger.info("Last used date: ${lastUsedTime.toMap()}")

            // Only lastUsedTime is a timestamp here; the usage duration and treatment count are
            // returned as read.
            if(deltaTimeCorrection != null)
            {
                lastUsedTime = lastUsedTime.applyCorrection(deltaTimeCorrection)
                Logger.info("Post correction last used date: ${lastUsedTime.toMap()}")
            }

            return TcsHeadsLogEvent(
                totalUsageDuration,
                totalTreatments,
                tcsHeadID,
                lastUsedTime
            )
        }

        /**
         * This is used to parse the values describing a treatment event that happened in past.
         * This is not for a treatment event which happens now.
         */
        private fun parseHistoricalTreatmentEvent(payload: ByteSpan, deltaTimeCorrection: Long?): HistoricalTreatmentEvent
        {
            val reader = PayloadReader(payload)

            // The raw byte, not the decoded OdmCode, goes into the returned event; the decoded
            // value is only logged.
            val odmValue = reader.readUByte()
            Logger.info("ODM value: $odmValue")

            // An out-of-spec ODM value is logged and parsing goes on instead of failing the whole
            // event, so the raw byte still reaches the result.
            try
            {
                TypesValidator.validateODMEnum(odmValue, EngineError.LOG_DEVICE_EVENT_PARSE_ERROR, "ODM Enum that came from device in HistoricalTreatmentEvent doesn't match any value from spec")
            }
            catch(ex: EngineException)
            {
                Logger.info(ex.errorPair.toString())
            }

            val odm = OdmCode.fromUByte(odmValue)
            Logger.info("Odm: $odm")

            val versionMajor = reader.readUByte()
            Logger.info("Firmware version major: $versionMajor")

            val versionMinor = reader.readUByte()
            Logger.info("Firmware version minor: $versionMinor")

            val versionRevision = reader.readUByte()
            Logger.info("Firmware version revision: $versionRevision")

            var startTime = reader.readDateTime2()
            Logger.info("Start time: ${startTime.toMap()}")

            // Same tolerance as the ODM check: an unknown start type is only logged, and the raw
            // byte is returned unchanged.
            val treatmentSlotStartType = reader.readUByte()
            try { TypesValidator.validateTreatmentSlotStartTypeEnum(treatmentSlotStartType, EngineError.LOG_DEVICE_EVENT_PARSE_ERROR, "Historical Treatment Log Event parse error. 'Treatment Slot Start Type Enum' has value that is not present in the spec.") }
            catch(ex: EngineException) { Logger.info(ex.errorPair.toString()) }

            val uuid = reader.read128UUID()
            Logger.info("Treatment UUID: $uuid")

            val programmedTreatmentDuration = reader.readUInt16()
            Logger.info("Programmed treatment duration: $programmedTreatmentDuration")

            val pauseCount = reader.readUByte()
            Logger.info("Pause count: $pauseCount")

            val tcsHeadID = reader.readFixedSizedString(16u)
            Logger.info("TCS head id: $tcsHeadID")

            val treatmentName = reader.readString()
            Logger.info("Treatment name: $treatmentName")

            // zoneCount is one unsigned byte, so 0 to 255 zones follow. A count of zero gives an
            // empty zone list, and the loop reads nothing more.
            val zoneCount = reader.readUByte()
            Logger.info("Zone count: $zoneCount")

            val treatmentZones = mutableListOf<TreatmentZone>()
            // Each zone reads one UInt32 plus five single bytes, 9 bytes in all, so a count of 3,
            // for example, consumes 27 bytes before the loop ends.
            for(i in 0 until zoneCount.toInt())
            {
                Logger.info("Zone: $i")

                val facialAreaBitMask = reader.readUInt32()
                Logger.info("Facial area bit mask: $facialAreaBitMask")

                val completedDuration = reader.readUByte()
                Logger.info("Completed duration: $completedDuration")

                val accelerationAlertTally = reader.readUByte()
                Logger.info("Acceleration alert tally: $accelerationAlertTally")

                val pressureAlertTally = reader.readUByte()
                Logger.info("Pressure alert tally: $pressureAlertTally")

                val noMovementTime = reader.readUByte()
                Logger.info("No movement time: $noMovementTime")

                val noPressureTime = reader.readUByte()
                Logger.info("No pressure time: $noPressureTime")

                treatmentZones.add(
                    TreatmentZone(
                        facialAreaBitMask,
                        completedDuration,
                        accelerationAlertTally,
                        pressureAlertTally,
                        noMovementTime,
                        noPressureTime
                    )
                )
            }

            // Only startTime is shifted; the zone durations, tallies and programmed duration stay
            // as read.
            if(deltaTimeCorrection != null)
            {
                startTime = startTime.applyCorrection(deltaTimeCorrection)
                Logger.info("Post correction start time: ${startTime.toMap()}")
            }

            return HistoricalTreatmentEvent(
                odmValue,
                versionMajor,
                versionMinor,
                versionRevision,
                startTime,
                treatmentSlotStartType,
                uuid,
                programmedTreatmentDuration,
                pauseCount,
                tcsHeadID,
                treatmentName,
                treatmentZones,
                ""
            )
        }

        /**
         * This is used to parse the values describing a charge event that happened in past.
         * This is not for a charge event which happens right now.
         */
        private fun parseHistoricalChargeEvent(payload: ByteSpan, protocol: Int, deltaTimeCorrection: Long?): HistoricalChargeEvent
        {
            val reader = PayloadReader(payload)

            // Protocol 1 selects the layout with DateTime2 start and end times. Every other value,
            // 0 or 2 for example, selects the layout with two raw UInt32 times. The battery and
            // duration fields follow in the same form in both layouts.
            val isCurrentGen = protocol == 1

            // In the raw-time layout these DateTime2 values are not read from the payload and are
            // never returned, so the next reads begin at the raw times.
            var startTime = if(isCurrentGen) { reader.readDateTime2() } else DateTime2.now()

            if (isCurrentGen)
            {
                Logger.info("Start time: ${startTime.toMap()}")
            }

            var endTime = if(isCurrentGen) { reader.readDateTime2() } else DateTime2.now()

            if(isCurrentGen){ Logger.info("End time: ${endTime.toMap()}") }

            // Other protocols send the times as raw 32-bit values
            var legacyStartTime = (if(isCurrentGen) { 0u } else reader.readUInt32()).toLong()
            // Both raw times are held as Long, and are zero in protocol 1, so the correction below
            // can be added without UInt overflow.
            if(!isCurrentGen){ Logger.info("Start time: $legacyStartTime") }

            var legacyEndTime = (if(isCurrentGen) { 0u } else reader.readUInt32()).toLong()
            if(!isCurrentGen){ Logger.info("End time: $legacyEndTime") }

            val batteryStartPercentage = reader.readUByte()
            Logger.info("Battery start percent: $batteryStartPercentage")

            val batteryEndPercentage = reader.readUByte()
            Logger.info("Battery end percent: $batteryEndPercentage")

            val chargeDuration = reader.readUInt16()
            Logger.info("Charge duration: $chargeDuration")

            if(deltaTimeCorrection != null)
            {
                if(isCurrentGen)
                {
                    startTime = startTime.applyCorrection(deltaTimeCorrection)
                    Logger.info("Post correction start time: ${startTime.toMap()}")

                    endTime = endTime.applyCorrection(deltaTimeCorrection)
                    Logger.info("Post correction end time: ${endTime.toMap()}")
                }
                else
                {
                    // The sum is kept in full as a Long; for example, a raw start of 1000 with a
                    // correction of 3600 becomes 4600.
                    legacyStartTime += deltaTimeCorrection
                    Logger.info("Post correction start time: $legacyStartTime")

                    legacyEndTime += deltaTimeCorrection
                    Logger.info("Post correction end time: $legacyEndTime")
                }
            }

            // HistoricalChargeEventP2 has to be a subtype of HistoricalChargeEvent for this to
            // compile against the declared return type. toUInt keeps only the low 32 bits of each
            // Long, so a corrected time outside 0..4294967295 wraps; for example, -5 becomes
            // 4294967291.
            return if (isCurrentGen)
            {
                HistoricalChargeEvent(
                    startTime,
                    endTime,
                    batteryStartPercentage,
                    batteryEndPercentage,
                    chargeDuration
                )
            }
            else
            {
                HistoricalChargeEventP2(
                    legacyStartTime.toUInt(),
                    legacyEndTime.toUInt(),
                    batteryStartPercentage,
                    batteryEndPercentage,
                    chargeDuration
                )
            }
        }

        /**
         * This used to parse the values that describes device's quality measures.
         */
        private fun parseQualityLogEvent(payload: ByteSpan): QualityLogEvent
        {
            // The six counters are UInt16 values read back to back. No time is read, which is why
            // this parser takes no correction.
            val reader = PayloadReader(payload)

            val dropAlerts = reader.readUInt16()
            Logger.info("Drop alerts: $dropAlerts")

            val motorAlerts = reader.readUInt16()
            Logger.info("Motor alerts: $motorAlerts")

            val batteryHealthAlerts = reader.readUInt16()
            Logger.info("Battery health alerts: $batteryHealthAlerts")

            val electricalDamageAlerts = reader.readUInt16()
            Logger.info("Electrical damage alerts: $electricalDamageAlerts")

            val temperatureWarnings = reader.readUInt16()
            Logger.info("Temperature warnings: $temperatureWarnings")

            val waterIngressWarnings = reader.readUInt16()
            Logger.info("Water ingress warnings: $waterIngressWarnings")

            return QualityLogEvent(
                dropAlerts,
                motorAlerts,
                batteryHealthAlerts,
                electricalDamageAlerts,
                temperatureWarnings,
                waterIngressWarnings
            )
        }

        // Reads twelve UInt32 fields and then four UInt16 fields, 56 bytes in this order. Only the
        // first three are times. They are widened to Long, shifted by the correction and passed on
        // as Long, so a sum below zero stays negative instead of wrapping as it would in a UInt.
        private fun parseDeviceQualityDiagnosticEvent(payload: ByteSpan, deltaTimeCorrection: Long?): DeviceQualityDiagnosticEvent
        {
            val reader = PayloadReader(payload)

            var currentTime = reader.readUInt32().toLong()
            Logger.info("Current time: $currentTime")

            var firstUseTime = reader.readUInt32().toLong()
            Logger.info("First use time: $firstUseTime")

            var lastUseTime = reader.readUInt32().toLong()
            Logger.info("Last use time: $lastUseTime")

            val totalNumberOfTreatments = reader.readUInt32()
            Logger.info("Total treatments: $totalNumberOfTreatments")

            val totalUsageDuration = reader.readUInt32()
            Logger.info("Total usage duration: $totalUsageDuration")

            val totalWakeCycles = reader.readUInt32()
            Logger.info("Total wake cycles: $totalWakeCycles")

            val totalBatteryChargedCycles = reader.readUInt32()
            Logger.info("Total battery charge cycles: $totalBatteryChargedCycles")

            val totalTimeFullyCharged = reader.readUInt32()
            Logger.info("Total 100% charge: $totalTimeFullyCharged")

            val totalTimeCharging = reader.readUInt32()
            Logger.info("Total charge time: $totalTimeCharging")

            val avgTimeBetweenCharged = reader.readUInt32()
            Logger.info("Avg time between charges: $avgTimeBetweenCharged")

            val totalLowBatteryAlerts = reader.readUInt32()
            Logger.info("Total low battery alerts: $totalLowBatteryAlerts")

            val totalPausedCount = reader.readUInt32()
            Logger.info("Total pause count: $totalPausedCount")

            val totalDrops = reader.readUInt16()
            Logger.info("total drops: $totalDrops")

            val totalBatteryHealthAlerts = reader.readUInt16()
            Logger.info("Total battery health alerts: $totalBatteryHealthAlerts")

            val totalElectricalDamageAlerts = reader.readUInt16()
            Logger.info("Total electrical damage alerts: $totalElectricalDamageAlerts")

            val totalTemperatureWarnings = reader.readUInt16()
            Logger.info("Total temp warnings: $totalTemperatureWarnings")

            // For example, a first use time of 1000 with a correction of -200 becomes 800. A null
            // correction leaves all three times as read.
            if(deltaTimeCorrection != null)
            {
                currentTime += deltaTimeCorrection
                Logger.info("Post adjustment current time: $currentTime")

                firstUseTime += deltaTimeCorrection
                Logger.info("Post adjustment first use time: $firstUseTime")

                lastUseTime += deltaTimeCorrection
                Logger.info("Post adjustment last use time: $lastUseTime")
            }

            return DeviceQualityDiagnosticEvent(
                currentTime,
                firstUseTime,
                lastUseTime,
                totalNumberOfTreatments,
                totalUsageDuration,
                totalWakeCycles,
                totalBatteryChargedCycles,
                totalTimeFullyCharged,
                totalTimeCharging,
                avgTimeBetweenCharged,
                totalLowBatteryAlerts,
                totalPausedCount,
                totalDrops,
                totalBatteryHealthAlerts,
                totalElectricalDamageAlerts,
                totalTemperatureWarnings
            )
        }

        // Public, unlike the other parsers here, and the only one that loads, saves or removes
        // stored data. It reads the firmware version, two raw UInt32 times, the treatment UUID and
        // the counters, then two trailing fields with the Or0 reads. clearRelatedData decides
        // whether the stored debug info and related data are removed after they are merged into
        // the result; parseEvent passes true.
        fun parseHistoricalTreatmentSummaryEvent(payload: ByteSpan, deltaTimeCorrection: Long?, clearRelatedData: Boolean): HistoricalTreatmentSummaryEvent
        {
            val reader = PayloadReader(payload)

            val majorVersion = reader.readUByte()
            Logger.info("Firmware version major: $majorVersion")

            val minorVersion = reader.readUByte()
            Logger.info("Firmware version minor: $minorVersion")

            val revision = reader.readUByte()
            Logger.info("Firmware version revision: $revision")

            // Both times are raw UInt32 values widened to Long. They are corrected below before
            // serving as storage keys, so the keys depend on the correction passed in.
            var startTime = reader.readUInt32().toLong()
            Logger.info("Start time: $startTime")

            var endTime = reader.readUInt32().toLong()
            Logger.info("End time: $endTime")

            val uuid = reader.read128UUID()
            Logger.info("Treatment UUID: $uuid")

            val programmedDuration = reader.readUInt16()
            Logger.info("Programmed duration: $programmedDuration")

            val completedDuration = reader.readUInt16()
            Logger.info("Completed duration: $completedDuration")

            val noContactDuration = reader.readUInt16()
            Logger.info("No contact duration: $noContactDuration")

            val actualTxDuration = reader.readUInt16()
            Logger.info("Actual treatment duration: $actualTxDuration")

            val avgCurrent = reader.readUInt16()
            Logger.info("Avg current: $avgCurrent")

            val avgRSET = reader.readUByte()
            Logger.info("Avg RSET: $avgRSET")

            val cccEventCount = reader.readUInt16()
            Logger.info("CCC event count: $cccEventCount")

            val shortPauseCount = reader.readUByte()
            Logger.info("Short pause count: $shortPauseCount")

            val mediumPauseCount = reader.readUByte()
            Logger.info("Medium pause count: $mediumPauseCount")

            val longPauseCount = reader.readUByte()
            Logger.info("Long pause count: $longPauseCount")

            val dropCount = reader.readUByte()
            Logger.info("Drop count: $dropCount")

            val scrubbingCount = reader.readUByte()
            Logger.info("Scrubbing count: $scrubbingCount")

            val endWithIdle = reader.readUByte()
            Logger.info("Ended with idle: $endWithIdle")

            val pauseDelayFlag = reader.readUInt16Or0()
            Logger.info("Pause delay: $pauseDelayFlag")

            // An engineUid of 0 makes the debug info lookup below use the UUID hash instead.
            val engineUid = reader.readUInt32Or0()
            Logger.info("Engine UID: $engineUid")

            // This correction must run before the ids are derived from startTime. For example, a
            // raw 1000 with a correction of 3600 gives the key 4600.
            if(deltaTimeCorrection != null)
            {
                startTime += deltaTimeCorrection
                Logger.info("Post adjustment start time: $startTime")

                endTime += deltaTimeCorrection
                Logger.info("Post adjustment end time: $endTime")
            }

            // When engineUid is 0 the id is the UUID's hashCode converted to UInt, so a negative
            // hash such as -1 becomes 4294967295. Otherwise engineUid is used as is.
            var debugInfoID = if(engineUid == 0u) uuid.hashCode().toUInt() else engineUid

            val debugInformationFromDebugInfoJsonDataBase = DebugInfo.loadDebugInfo(debugInfoID)

            // Debug info without record_end_status is marked with 0 and saved again. When the key
            // is present, debugInfoID and the stored entry are left unchanged.
            val treatmentWithoutRecordEndStatus = !debugInformationFromDebugInfoJsonDataBase.has("record_end_status")

            if(treatmentWithoutRecordEndStatus)
            {
                // From here on the debug info is keyed by the start time
                debugInfoID = startTime.toUInt()

                // The marker goes into the same loaded object that is later nested into the
                // related data, so the returned JSON shows a record_end_status of 0 for such
                // treatments.
                debugInformationFromDebugInfoJsonDataBase.put("record_end_status", 0)

                DebugInfo.saveDebugInfo(debugInfoID, debugInformationFromDebugInfoJsonDataBase)
            }

            Logger.debug("HistoricalTreatmentSummaryEvent: stored debug info id ${debugInfoID}")

            // Related data is looked up first by the corrected start time. Only when that result
            // is empty, with length 0, does it fall back to debugInfoID, which is the start time
            // again, engineUid or the UUID hash.
            val startTimeID = startTime.toUInt()

            var relatedDataFromRelatedDataJsonDataBase = Utils.loadRelatedData(startTimeID)
            if (relatedDataFromRelatedDataJsonDataBase.length() == 0) {
                relatedDataFromRelatedDataJsonDataBase = Utils.loadRelatedData(debugInfoID)
                Logger.debug("HistoricalTreatmentSummaryEvent: loaded related data with id ${debugInfoID}")
            } else {
                Logger.debug("HistoricalTreatmentSummaryEvent: loaded related data with id ${startTimeID}")
            }

            // The debug info is nested under "debugging_info" in the related data, whose string
            // form becomes the event's last field.
            relatedDataFromRelatedDataJsonDataBase.putOpt("debugging_info", debugInformationFromDebugInfoJsonDataBase)

            Logger.info("parseHistoricalTreatmentSummaryEvent engineUID ${engineUid}")
            Logger.info("parseHistoricalTreatmentSummaryEvent startTime ${startTime}")

            // Debug info is removed under debugInfoID. Related data is removed under the
            // start-time id and the UUID-hash id, whatever engineUid is.
            if(clearRelatedData)
            {
                DebugInfo.removeDebugInfo(debugInfoID)

                Utils.removeRelatedData(startTime.toUInt())
                Utils.removeRelatedData(uuid.hashCode().toUInt())
            }

            // The related-data string is produced after the removals, from the object loaded
            // above.
            return HistoricalTreatmentSummaryEvent(
                majorVersion,
                minorVersion,
                revision,
                startTime,
                endTime,
                uuid,
                programmedDuration,
                completedDuration,
                noContactDuration,
                actualTxDuration,
                avgCurrent,
                avgRSET,
                cccEventCount,
                shortPauseCount,
                mediumPauseCount,
                longPauseCount,
                dropCount,
                scrubbingCount,
                endWithIdle,
                pauseDelayFlag,
                engineUid,
                relatedDataFromRelatedDataJsonDataBase.toString()
            )
        }
    }
}
