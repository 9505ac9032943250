/*
 * Decodes the payload of a realtime device event packet into a string-keyed mutable map.
 * parseEvent picks one private parser by the packet's realtime event id. Each parser wraps the
 * payload in a fresh PayloadReader and reads fields one after another in wire order, logging each
 * value as it goes. Enum-like bytes are checked against their spec type, and an unknown value
 * throws EngineException with REALTIME_DEVICE_EVENT_PARSE_ERROR. Only the treatment end detail
 * event uses deltaTimeCorrection, which it passes on to LogEventsParser's historical summary
 * parser.
 */
package com.telnonex.scd.protocol.parsers

import com.telnonex.Logger
import com.telnonex.scd.EngineError
import com.telnonex.scd.EngineException
import com.telnonex.scd.protocol.BIBDState
import com.telnonex.scd.protocol.DeviceWakeStatus
import com.telnonex.scd.protocol.IncomingPacket
import com.telnonex.scd.protocol.PayloadReader
import com.telnonex.scd.protocol.RealtimeDevicePacketNameId
import com.telnonex.scd.protocol.TreatmentState
import com.telnonex.scd.protocol.TypesValidator
import com.telnonex.utils.ByteSpan
import java.util.UUID

/**
 * All logic sits in the companion object, so callers use RealtimeEventsParser.parseEvent without
 * creating an instance.
 */
class RealtimeEventsParser {
    companion object {
        /**
         * The when expression has no else branch, so it must cover every
         * RealtimeDevicePacketNameId case. A new event id will not compile until it gets a branch
         * here. deltaTimeCorrection is ignored by every branch except the treatment end detail
         * one.
         */
        fun parseEvent(packet: IncomingPacket, deltaTimeCorrection: Long?)
                : MutableMap<String, Any> = when (packet.realtimeDeviceEventPacketNameId) {
            RealtimeDevicePacketNameId.DEVICE_WAKE_STATUS -> parseDeviceWakeStatus(packet.payload)
            RealtimeDevicePacketNameId.TREATMENT_START_DETAIL -> parseTreatmentStartDetail(packet.payload)
            RealtimeDevicePacketNameId.TREATMENT_STATUS -> parseTreatmentStatus(packet.payload)
            RealtimeDevicePacketNameId.TCS_HEAD_ATTACHED -> parseTCSHeadAttached(packet.payload)
            RealtimeDevicePacketNameId.TCS_HEAD_EXPIRATION -> parseTCSHeadExpiration(packet.payload)
            RealtimeDevicePacketNameId.BIBD_TREATMENT_START -> parseBIBDTreatmentStart(packet.payload)
            RealtimeDevicePacketNameId.BIBD_STATUS_EVENT -> parseBIBDStatusEvent(packet.payload)
            RealtimeDevicePacketNameId.BIBD_LIVE_DATA_EVENT -> parseBIBDLiveDataEvent(packet.payload)
            RealtimeDevicePacketNameId.BIBD_TREATMENT_END_DETAIL_EVENT -> parseBIBDTreatmentEndDetailEvent(packet.payload, deltaTimeCorrection)
        }

        private fun parseDeviceWakeStatus(payloadSpan: ByteSpan)
                : MutableMap<String, Any> {
            val reader = PayloadReader(payloadSpan)
            // The status is read as a signed Byte and stored raw under "wakeStatus".
            // DeviceWakeStatus.fromCode is used only for the log line, after isValid has accepted
            // the code.
            val status = reader.readByte().also { Logger.info("Status value: $it") }
            if (!DeviceWakeStatus.isValid(status)) {
                throw EngineException(
                    EngineError.REALTIME_DEVICE_EVENT_PARSE_ERROR,
                    "WakeStatus byte read from payload does not match any values from spec. Value: $status"
                )
            }
            Logger.info("Status: ${DeviceWakeStatus.fromCode(status)}")
            return mutableMapOf("wakeStatus" to status)
        }

        private fun parseTreatmentStartDetail(payloadSpan: ByteSpan)
                : MutableMap<String, Any> {
            val reader = PayloadReader(payloadSpan)
            // Field order must match the payload layout exactly. The layout is: battery, slot
            // start type, 16-byte UUID, length-framed name, RGB, zone count, then the zones.
            val batteryLevel = reader.readUByte().also { Logger.info("Battery level: $it") }
            val slotStartType = reader.readUByte().also { Logger.info("Treatment slot start type: $it") }
            // The slot start type is handed to TypesValidator along with the error code and
            // message, before any later field is read.
            TypesValidator.validateTreatmentSlotStartTypeEnum(
                slotStartType,
                EngineError.REALTIME_DEVICE_EVENT_PARSE_ERROR,
                "Treatment Start Detail Event parse error. 'TreatmentSlotStartTypeValue' has value that is not present in the spec."
            )
            val treatmentUuid: UUID = reader.read128UUID().also { Logger.info("Treatment UUID: $it") }
            val treatmentName = reader.readString().also { Logger.info("Treatment name: $it") }
            val red = reader.readUByte().also { Logger.info("LED color red: $it") }
            val green = reader.readUByte().also { Logger.info("LED color green: $it") }
            val blue = reader.readUByte().also { Logger.info("LED color blue: $it") }

            // Populate treatment zones
            val zoneCount: UByte = reader.readUByte().also { Logger.info("Zone count: $it") }
            // The array length comes from the zone count byte, so there are 0 to 255 zones. Each
            // element gets its own map. A count of 0 yields an empty array and a
            // totalTreatmentTime of 0.
            val treatmentZones = Array(zoneCount.toInt()) { mutableMapOf<String, Any>() }
            var totalTreatmentTime: UInt = 0u
            for (i in 0 until zoneCount.toInt()) {
                Logger.info("Zone: $i")
                val zoneDuration: UByte = reader.readUByte().also { Logger.info("Zone duration: $it") }
                // Each zone takes 5 bytes on the wire: a 1-byte duration followed by a 4-byte
                // facial area bitmask.
                val zoneFacialAreaBitMask: UInt = reader.readUInt32().also { Logger.info("Zone facial area bitmask: $it") }

                treatmentZones[i]["duration"] = zoneDuration
                treatmentZones[i]["facialAreaBitMask"] = zoneFacialAreaBitMask

                // The total is the sum of the UByte zone durations in a UInt. For example, zones
                // of 30 and 45 give 75. Even 255 zones of 255 (65025) cannot overflow.
                totalTreatmentTime += zoneDuration
            }

            // The slot start type value is stored under the key "slotNumber". The zones are stored
            // as an Array of maps, not a List.
            val treatmentSlot = mutableMapOf<String, Any>(
                "slotNumber" to slotStartType,
                "treatmentUuid" to treatmentUuid,
                "treatmentName" to treatmentName,
                "red" to red,
                "green" to green,
                "blue" to blue,
                "totalTreatmentTime" to totalTreatmentTime,
                "zones" to treatmentZones
            )

            return mutableMapOf(
                "batteryLevel" to batteryLevel,
                "treatmentSlot" to treatmentSlot
            )
        }

        private fun parseTreatmentStatus(payloadSpan: ByteSpan)
                : MutableMap<String, Any> {
            val reader = PayloadReader(payloadSpan)
            val slotNumber = reader.readUByte().also { Logger.info("Treatment slot number: $it") }
            // The treatment state is read as a signed Byte and validated. It is stored as the raw
            // code, not as the TreatmentState value.
            val treatmentState = reader.readByte().also { Logger.info("Treatment state value: $it") }
            if (!TreatmentState.isValid(treatmentState)) {
                throw EngineException(
                    EngineError.REALTIME_DEVICE_EVENT_PARSE_ERROR,
                    "Treatment Status Event parse error. 'TreatmentStateEnum' has value that is not present in the spec. Value: $treatmentState"
                )
            }
            Logger.info("Treatment state: ${TreatmentState.fromCode(treatmentState)}")
            // Any nonzero byte counts as illuminated. For example, 0x02 gives true and only 0x00
            // gives false.
            val ledIlluminated = (reader.readUByte()
                .also { Logger.info("LED illuminated: $it") } != 0.toUByte())
            val activeZoneIndex = reader.readUByte().also { Logger.info("Active zone index: $it") }
            // Both elapsed times are 2-byte unsigned reads, so each is capped at 65535 in whatever
            // unit the device reports.
            val zoneTimeElapsed = reader.readUInt16().also { Logger.info("Zone time elapsed: $it") }
            val treatmentTimeElapsed = reader.readUInt16().also { Logger.info("Treatment time elapsed: $it") }
            val batteryLevel = reader.readUByte().also { Logger.info("Battery level: $it") }
            return mutableMapOf(
                "slotNumber" to slotNumber,
                "treatmentState" to treatmentState,
                "ledIlluminated" to ledIlluminated,
                "activeZoneIndex" to activeZoneIndex,
                "zoneTimeElapsed" to zoneTimeElapsed,
                "treatmentTimeElapsed" to treatmentTimeElapsed,
                "batteryLevel" to batteryLevel,
            )
        }

        private fun parseTCSHeadAttached(payloadSpan: ByteSpan)
                : MutableMap<String, Any> {
            val reader = PayloadReader(payloadSpan)
            val isAttached = reader.readUByte()
                .also { Logger.info("Is attached: $it") } != 0.toUByte()
            // The head id always takes exactly 16 bytes of payload, whatever its text length. This
            // keeps it the same size as the expiration event's id.
            val tcsHeadId = reader.readFixedSizedString(16u)
                .also { Logger.info("TCS head id: $it") }
            return mutableMapOf<String, Any>("isAttached" to isAttached, "tcsHeadId" to tcsHeadId)
        }

        private fun parseTCSHeadExpiration(payloadSpan: ByteSpan)
                : MutableMap<String, Any> {
            val reader = PayloadReader(payloadSpan)
            // This payload holds only the 16-byte head id. Any trailing bytes are not read.
            val tcsHeadId = reader.readFixedSizedString(16u)
                .also { Logger.info("TCS head id: $it") }
            return mutableMapOf("tcsHeadId" to tcsHeadId)
        }

        private fun parseBIBDTreatmentStart(payloadSpan: ByteSpan)
                : MutableMap<String, Any> {
            val reader = PayloadReader(payloadSpan)
            val batteryLevel = reader.readUByte().also { Logger.info("Battery level: $it") }
            val treatmentUuid = reader.read128UUID().also { Logger.info("Treatment UUID: $it") }
            // The duration is returned under "programmedDuration" and the sample rate under
            // "sampleFrequencyHz". These keys differ from the local names.
            val treatmentDuration = reader.readUInt16().also { Logger.info("Treatment duration: $it") }
            val sampleFrequency = reader.readUByte().also { Logger.info("Sample frequency: $it") }
            return mutableMapOf(
                "batteryLevel" to batteryLevel,
                "treatmentUuid" to treatmentUuid,
                "programmedDuration" to treatmentDuration,
                "sampleFrequencyHz" to sampleFrequency
            )
        }

        private fun parseBIBDStatusEvent(payloadSpan: ByteSpan)
                : MutableMap<String, Any> {
            val reader = PayloadReader(payloadSpan)
            // Triple's arguments are evaluated left to right, so the three reads consume state (1
            // byte), time elapsed (2 bytes) and battery (1 byte) in wire order. All three are read
            // before the state is checked.
            val (state, timeElapsed, batteryLevel) = Triple(
                reader.readByte().also { Logger.info("Status value: $it") },
                reader.readUInt16().also { Logger.info("Time elapsed: $it") },
                reader.readUByte().also { Logger.info("Battery level: $it") }
            )
            if (!BIBDState.isValid(state)) {
                throw EngineException(
                    EngineError.REALTIME_DEVICE_EVENT_PARSE_ERROR,
                    "BIBD status event has value that is not present in the spec. Value: $state"
                )
            }
            Logger.info("Status: ${BIBDState.fromCode(state)}")
            // The elapsed time is returned as "completedDuration". The state is returned as its
            // raw byte code.
            return mutableMapOf("batteryLevel" to batteryLevel, "completedDuration" to timeElapsed, "state" to state)
        }

        private fun parseBIBDLiveDataEvent(payloadSpan: ByteSpan)
                : MutableMap<String, Any> {
            val reader = PayloadReader(payloadSpan)
            // The header is a 4-byte event number and a 1-byte sample count, followed by the
            // samples.
            val eventNumber = reader.readUInt32().also { Logger.info("Event number: $it") }
            val sampleCount: UByte = reader.readUByte().also { Logger.info("Sample count: $it") }
            // Each sample takes 6 bytes: a signed 16-bit current, an unsigned RSET byte and three
            // signed axis bytes. For example, 10 samples need 60 bytes after the 5-byte header.
            val bibdSamples = Array(sampleCount.toInt()) { mutableMapOf<String, Any>() }
            for (i in 0 until sampleCount.toInt()) {
                Logger.info("Sample: $i")
                val microCurrent: Short = reader.readInt16().also { Logger.info("Microcurrent: $it") }
                val rSet: UByte = reader.readUByte().also { Logger.info("RSET: $it") }
                val mGx: Byte = reader.readByte().also { Logger.info("mGX: $it") }
                val mGy: Byte = reader.readByte().also { Logger.info("mGY: $it") }
                val mGz: Byte = reader.readByte().also { Logger.info("mGZ: $it") }
                
                // The map keys are "microampere", "RSET" and "mgX/mgY/mgZ", which differ in case
                // and wording from the local names.
                bibdSamples[i]["microampere"] = microCurrent
                bibdSamples[i]["RSET"] = rSet
                bibdSamples[i]["mgX"] = mGx
                bibdSamples[i]["mgY"] = mGy
                bibdSamples[i]["mgZ"] = mGz
            }

            return mutableMapOf<String, Any>("eventNo" to eventNumber, "samples" to bibdSamples)
        }

        /**
         * Treatment end detail shares its payload layout with the historical treatment summary log
         * event, so parsing is delegated.
         */
        private fun parseBIBDTreatmentEndDetailEvent(payloadSpan: ByteSpan, deltaTimeCorrection: Long?)
                : MutableMap<String, Any> {
            // deltaTimeCorrection is passed through unchanged, with false as the third argument.
            // The asMap() result is cast to MutableMap<String, Any> so it matches the return type
            // of the other parsers.
            return LogEventsParser.parseHistoricalTreatmentSummaryEvent(
                payloadSpan,
                deltaTimeCorrection,
                false
            ).asMap() as MutableMap<String, Any>
        }
    }
}
