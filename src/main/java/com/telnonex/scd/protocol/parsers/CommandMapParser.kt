/*
 * Turns command maps into the binary payloads of outgoing device commands. Each parse function
 * checks every required key with RequestTypesValidator before reading it, converts the value to a
 * fixed-width field, and appends the fields to a new PayloadWriter in a fixed order, so the field
 * order in each function is the wire layout. Bad input ends the call with an EngineException
 * carrying COMMAND_PARSE_ERROR, and no bytes are returned. Only parseStartBIBDTreatment has side
 * effects: it stores related data and debug info under an id it derives from the clock.
 */
package com.telnonex.scd.protocol.parsers

import com.telnonex.Logger
import com.telnonex.react.CommandMap
import com.telnonex.scd.EngineError
import com.telnonex.scd.EngineException
import com.telnonex.scd.protocol.PayloadWriter
import com.telnonex.scd.protocol.RequestTypesValidator
import com.telnonex.scd.protocol.TypesValidator
import com.telnonex.utils.DebugInfo
import com.telnonex.utils.Utils
import org.json.JSONObject
import java.util.UUID

/**
 * Has no instance state; the nested enum and the companion functions are used without creating an
 * instance.
 */
class CommandMapParser {
    /**
     * Each value is passed to RequestTypesValidator to state what kind of value a key or array
     * index must hold; the parsers pick UBYTE, BYTE, SHORT or INT to match the width of the field
     * they then write.
     */
    enum class AllowedType {
        INT,
        BYTE,
        UBYTE,
        SHORT,
        STRING,
        MAP,
        ARRAY
    }

    /**
     * Every parser creates its own local PayloadWriter. When a check fails partway through, the
     * partly written writer is dropped with the exception, and no shared buffer is ever left
     * half-filled.
     */
    companion object {
        /**
         * Layout: slot byte, UUID, trimmed name string, red, green and blue bytes, a zone count
         * byte, then for each zone a duration byte and a 32-bit mask. The whole treatmentSlot map
         * must be present, and every key in it is checked before it is read.
         */
        fun parseSetTreatmentSlot(commandMap: CommandMap): ByteArray {
            RequestTypesValidator.validateCommandNameAndType(
                commandMap,
                "treatmentSlot",
                AllowedType.MAP,
                "Error when parsing 'SetTreatmentSlot' command."
            )
            val treatmentSlotMap = commandMap.getMap("treatmentSlot")
            RequestTypesValidator.validateCommandNameAndType(
                treatmentSlotMap,
                "slotNumber",
                AllowedType.UBYTE,
                "Error when parsing 'SetTreatmentSlot' command."
            )
            // toUByte keeps only the low 8 bits of the Int; for example, 300 would become 44. This
            // is why the UBYTE check must run first.
            val slotNumber = treatmentSlotMap.getInt("slotNumber").toUByte()
            RequestTypesValidator.validateCommandNameAndType(
                treatmentSlotMap,
                "treatmentUuid",
                AllowedType.STRING,
                "Error when parsing 'SetTreatmentSlot' command."
            )
            val uuidString = treatmentSlotMap.getString("treatmentUuid")
            val uuid: UUID
            try {
                // UUID.fromString throws IllegalArgumentException on a malformed string. It is
                // caught and rethrown as an EngineException, so callers only ever see the engine
                // error type.
                uuid = UUID.fromString(uuidString)
            } catch (iae: IllegalArgumentException) {
                throw EngineException(
                    EngineError.COMMAND_PARSE_ERROR,
                    "Error when parsing 'SetTreatmentSlot' command. | 'treatmentUUID' string is not valid UUID. Value: $uuidString"
                )
            }
            RequestTypesValidator.validateCommandNameAndType(
                treatmentSlotMap,
                "treatmentName",
                AllowedType.STRING,
                "Error when parsing 'SetTreatmentSlot' command."
            )
            var treatmentName = treatmentSlotMap.getString("treatmentName")
            // The name is cut by Utils.trimStringToByteLength with the 78-byte limit before it is
            // logged or written, so the value sent can be shorter than the value received.
            treatmentName = Utils.trimStringToByteLength(
                treatmentName,
                TREATMENT_NAME_MAX_BYTES_COUNT
            )
            RequestTypesValidator.validateCommandNameAndType(
                treatmentSlotMap,
                "red",
                AllowedType.UBYTE,
                "Error when parsing 'SetTreatmentSlot' command."
            )
            val red = treatmentSlotMap.getInt("red").toUByte()
            RequestTypesValidator.validateCommandNameAndType(
                treatmentSlotMap,
                "green",
                AllowedType.UBYTE,
                "Error when parsing 'SetTreatmentSlot' command."
            )
            val green = treatmentSlotMap.getInt("green").toUByte()
            RequestTypesValidator.validateCommandNameAndType(
                treatmentSlotMap,
                "blue",
                AllowedType.UBYTE,
                "Error when parsing 'SetTreatmentSlot' command."
            )
            val blue = treatmentSlotMap.getInt("blue").toUByte()
            // The writer is only created after every header field has passed its check; the zone
            // checks below still run after the header bytes are written, and a failure there
            // discards the whole payload.
            val payloadWriter = PayloadWriter()
            Logger.info("Slot number: $slotNumber")
            payloadWriter.writeByte(slotNumber)
            Logger.info("UUID: $uuid")
            payloadWriter.writeUUID(uuid)
            Logger.info("Treatment name: $treatmentName")
            payloadWriter.writeString(treatmentName)
            Logger.info("Red LED: $red")
            payloadWriter.writeByte(red)
            Logger.info("Green LED: $green")
            payloadWriter.writeByte(green)
            Logger.info("Blue LED: $blue")
            payloadWriter.writeByte(blue)
            RequestTypesValidator.validateCommandNameAndType(
                treatmentSlotMap,
                "zones",
                AllowedType.ARRAY,
                "Error when parsing 'SetTreatmentSlot' command."
            )
            val zonesArray = treatmentSlotMap.getArray("zones")
            // An empty zones array is accepted and gives a count byte of 0 with no zone records
            // after it.
            val arraySize = zonesArray.size()
            // Exactly 12 zones passes, and 13 throws. The limit comes from
            // TREATMENT_ZONES_MAX_ARRAY_SIZE, while the message text states the 12 separately.
            if (arraySize > TREATMENT_ZONES_MAX_ARRAY_SIZE) {
                throw EngineException(
                    EngineError.COMMAND_PARSE_ERROR,
                    "Error when parsing 'SetTreatmentSlot' command. | 'zones' array is too big (max 12)"
                )
            }
            Logger.info("Treatment zones: $arraySize")
            // Because of the size check above, the count is at most 12, so toByte never wraps
            // here.
            payloadWriter.writeByte(arraySize.toByte())
            for (index in 0 until arraySize) {
                val validationMsg =
                    "Error when parsing 'SetTreatmentSlot' command. $index zone invalid."
                // Every element must be a map. The message for this check does not name the index,
                // while the per-zone checks below use validationMsg, which does.
                RequestTypesValidator.validateCommandIndexAndType(
                    zonesArray,
                    index,
                    AllowedType.MAP,
                    "Error when parsing 'SetTreatmentSlot' command. Zones array invalid."
                )
                val zoneMap = zonesArray.getNthMap(index)
                RequestTypesValidator.validateCommandNameAndType(
                    zoneMap,
                    "duration",
                    AllowedType.UBYTE,
                    validationMsg
                )
                val duration = zoneMap.getInt("duration").toUByte()
                RequestTypesValidator.validateCommandNameAndType(
                    zoneMap,
                    "facialAreaBitMask",
                    AllowedType.INT,
                    validationMsg
                )
                // Validated as INT and written as its unsigned bit pattern; for example, a mask of
                // -1 goes out as 4294967295 with all 32 bits set.
                val facialAreaBitMask = zoneMap.getInt("facialAreaBitMask")
                Logger.info("zone $index")
                Logger.info("Duration: $duration")
                payloadWriter.writeByte(duration)
                Logger.info("Facial area: ${facialAreaBitMask.toUInt()}")
                payloadWriter.writeUInt(facialAreaBitMask.toUInt())
            }
            // Size is 1 byte for the slot, plus the UUID and string as encoded by PayloadWriter,
            // plus 3 colour bytes, plus 1 count byte, plus 5 bytes per zone.
            return payloadWriter.getBytes()
        }

        /**
         * The payload is a single byte. Unlike parseStartTreatmentSlot, no 0–4 range check is
         * made, so any value that passes the UBYTE check is sent.
         */
        fun parseGetTreatmentSlot(commandMap: CommandMap): ByteArray {
            RequestTypesValidator.validateCommandNameAndType(
                commandMap,
                "slotNumber",
                AllowedType.UBYTE,
                "Error when parsing 'GetTreatmentSlot' command."
            )
            val slotNumber = commandMap.getInt("slotNumber").toUByte()
            val payloadWriter = PayloadWriter()
            Logger.info("Get treatment slot: $slotNumber")
            payloadWriter.writeByte(slotNumber)
            return payloadWriter.getBytes()
        }

        /**
         * The payload is a single byte. Unlike the pause and realtime-alert toggles, the value is
         * not limited to 0 or 1 here.
         */
        fun parseToggleTCSHeadExpirationEvent(commandMap: CommandMap): ByteArray {
            RequestTypesValidator.validateCommandNameAndType(
                commandMap,
                "tcsHeadExpirationOn",
                AllowedType.UBYTE,
                "Error when parsing 'ToggleTCSHeadExpirationEvent' command."
            )
            val tcsHeadExpirationOn = commandMap.getInt("tcsHeadExpirationOn").toUByte()
            val payloadWriter = PayloadWriter()
            Logger.info("TCS head expiration: $tcsHeadExpirationOn")
            payloadWriter.writeByte(tcsHeadExpirationOn)
            return payloadWriter.getBytes()
        }

        /**
         * Sends the raw hash bytes, not the text. The string must pass Utils.isSHA256 before
         * Utils.hexStringToByteArray turns it into bytes.
         */
        fun parseSetBradeTroUserId(commandMap: CommandMap): ByteArray {
            RequestTypesValidator.validateCommandNameAndType(
                commandMap,
                "userIdShaHash",
                AllowedType.STRING,
                "Error when parsing 'SetBradeTroUserId' command."
            )
            var userIdShaHash = commandMap.getString("userIdShaHash")
            // The check runs before any writer exists, so a bad hash yields no payload at all, and
            // the rejected value is copied into the exception message.
            if (!Utils.isSHA256(userIdShaHash)) {
                throw EngineException(
                    EngineError.COMMAND_PARSE_ERROR,
                    "Error when parsing 'SetBradeTroUserId' command. | 'userIdShaHash' string is not valid SHA256 string. Value: $userIdShaHash"
                )
            }
            val payloadWriter = PayloadWriter()
            Logger.info("User Id: $userIdShaHash")
            payloadWriter.writeBytes(Utils.hexStringToByteArray(userIdShaHash))
            return payloadWriter.getBytes()
        }

        /**
         * Same single-byte payload as parseGetTreatmentSlot, but only slot numbers 0 through 4 are
         * accepted.
         */
        fun parseStartTreatmentSlot(commandMap: CommandMap): ByteArray {
            RequestTypesValidator.validateCommandNameAndType(
                commandMap,
                "slotNumber",
                AllowedType.UBYTE,
                "Error when parsing 'StartTreatmentSlot' command."
            )
            val slotNumber = commandMap.getInt("slotNumber").toUByte()
            // Converting to UInt lets the unsigned value match the literal cases. For example, 4
            // passes and 5 throws, even though both pass the UBYTE check.
            when (slotNumber.toUInt()) {
                0U, 1U, 2U, 3U, 4U -> {}
                else -> {
                    throw EngineException(
                        EngineError.COMMAND_PARSE_ERROR,
                        "Error when parsing 'StartTreatmentSlot' command. | 'slotNumber' value does not match any value in spec. Value: $slotNumber"
                    )
                }
            }
            val payloadWriter = PayloadWriter()
            Logger.info("Start treatment slot: $slotNumber")
            payloadWriter.writeByte(slotNumber)
            return payloadWriter.getBytes()
        }

        /**
         * Builds the same layout as parseSetTreatmentSlot minus the leading slot byte: UUID,
         * trimmed name, three colour bytes, zone count, then duration and mask per zone. The
         * checks run in the same order, but the messages name 'StartDefinedTreatment'.
         */
        fun parseStartDefinedTreatment(commandMap: CommandMap): ByteArray {
            RequestTypesValidator.validateCommandNameAndType(
                commandMap,
                "definedTreatment",
                AllowedType.MAP,
                "Error when parsing 'StartDefinedTreatment' command."
            )
            val definedTreatmentMap = commandMap.getMap("definedTreatment")
            RequestTypesValidator.validateCommandNameAndType(
                definedTreatmentMap,
                "treatmentUuid",
                AllowedType.STRING,
                "Error when parsing 'StartDefinedTreatment' command."
            )
            // The string is copied into the exception message on failure, so the caller can see
            // the exact rejected text.
            val uuidString = definedTreatmentMap.getString("treatmentUuid")
            val uuid: UUID
            try {
                uuid = UUID.fromString(uuidString)
            } catch (iae: IllegalArgumentException) {
                throw EngineException(
                    EngineError.COMMAND_PARSE_ERROR,
                    "Error when parsing 'StartDefinedTreatment' command. | 'treatmentUUID' string is not valid UUID. Value: $uuidString"
                )
            }
            RequestTypesValidator.validateCommandNameAndType(
                definedTreatmentMap,
                "treatmentName",
                AllowedType.STRING,
                "Error when parsing 'StartDefinedTreatment' command."
            )
            var treatmentName = definedTreatmentMap.getString("treatmentName")
            treatmentName = Utils.trimStringToByteLength(
                treatmentName,
                TREATMENT_NAME_MAX_BYTES_COUNT
            )
            RequestTypesValidator.validateCommandNameAndType(
                definedTreatmentMap,
                "red",
                AllowedType.UBYTE,
                "Error when parsing 'StartDefinedTreatment' command."
            )
            val red = definedTreatmentMap.getInt("red").toUByte()
            RequestTypesValidator.validateCommandNameAndType(
                definedTreatmentMap,
                "green",
                AllowedType.UBYTE,
                "Error when parsing 'StartDefinedTreatment' command."
            )
            val green = definedTreatmentMap.getInt("green").toUByte()
            RequestTypesValidator.validateCommandNameAndType(
                definedTreatmentMap,
                "blue",
                AllowedType.UBYTE,
                "Error when parsing 'StartDefinedTreatment' command."
            )
            val blue = definedTreatmentMap.getInt("blue").toUByte()
            val payloadWriter = PayloadWriter()
            Logger.info("Treatment UUID: $uuid")
            payloadWriter.writeUUID(uuid)
            Logger.info("Treatment name: $treatmentName")
            payloadWriter.writeString(treatmentName)
            Logger.info("Red LED color: $red")
            payloadWriter.writeByte(red)
            Logger.info("Green LED color: $green")
            payloadWriter.writeByte(green)
            Logger.info("Blue LED color: $blue}")
            payloadWriter.writeByte(blue)
            RequestTypesValidator.validateCommandNameAndType(
                definedTreatmentMap,
                "zones",
                AllowedType.ARRAY,
                "Error when parsing 'StartDefinedTreatment' command."
            )
            val zonesArray = definedTreatmentMap.getArray("zones")
            val arraySize = zonesArray.size()
            // Uses the same 12-zone limit as parseSetTreatmentSlot; both read
            // TREATMENT_ZONES_MAX_ARRAY_SIZE, so changing it affects both commands.
            if (arraySize > TREATMENT_ZONES_MAX_ARRAY_SIZE) {
                throw EngineException(
                    EngineError.COMMAND_PARSE_ERROR,
                    "Error when parsing 'StartDefinedTreatment' command. | 'zones' array is too big (max 12)"
                )
            }
            Logger.info("Treatment zones: $arraySize")
            payloadWriter.writeByte(arraySize.toByte())
            for (index in 0 until arraySize) {
                val validationMsg =
                    "Error when parsing 'StartDefinedTreatment' command. $index zone invalid."
                RequestTypesValidator.validateCommandIndexAndType(
                    zonesArray,
                    index,
                    AllowedType.MAP,
                    "Error when parsing 'StartDefinedTreatment' command. Zones array invalid."
                )
                val zoneMap = zonesArray.getNthMap(index)
                RequestTypesValidator.validateCommandNameAndType(
                    zoneMap,
                    "duration",
                    AllowedType.UBYTE,
                    validationMsg
                )
                val duration = zoneMap.getInt("duration").toUByte()
                RequestTypesValidator.validateCommandNameAndType(
                    zoneMap,
                    "facialAreaBitMask",
                    AllowedType.INT,
                    validationMsg
                )
                val facialAreaBitMask = zoneMap.getInt("facialAreaBitMask")
                Logger.info("Zone number: $index")
                Logger.info("Duration: $duration")
                payloadWriter.writeByte(duration)
                Logger.info("Facial area mask: ${facialAreaBitMask.toUInt()}")
                // Each zone adds 5 bytes: for example, three zones add 15 bytes after the count
                // byte.
                payloadWriter.writeUInt(facialAreaBitMask.toUInt())
            }
            return payloadWriter.getBytes()
        }

        /**
         * Two checks run in turn: the UBYTE check on the map value, then
         * TypesValidator.validateBoolean on the converted byte, whose message says only 0 or 1 is
         * allowed.
         */
        fun parsePauseResumeTreatment(commandMap: CommandMap): ByteArray {
            RequestTypesValidator.validateCommandNameAndType(
                commandMap,
                "pauseResumeState",
                AllowedType.UBYTE,
                "Error when parsing 'PauseResumeTreatment' command."
            )
            val pauseResumeState = commandMap.getInt("pauseResumeState").toUByte()
            TypesValidator.validateBoolean(
                pauseResumeState,
                EngineError.COMMAND_PARSE_ERROR,
                "Error when parsing 'PauseResumeTreatment' command. | 'pauseResumeState' must be 0 or 1"
            )
            val payloadWriter = PayloadWriter()
            Logger.info("Pause resume state: $pauseResumeState")
            payloadWriter.writeByte(pauseResumeState)
            return payloadWriter.getBytes()
        }

        /**
         * Uses the same two-step check as parsePauseResumeTreatment; only the key and messages
         * differ.
         */
        fun parseToggleRealtimeDeviceAlert(commandMap: CommandMap): ByteArray {
            RequestTypesValidator.validateCommandNameAndType(
                commandMap,
                "isOn",
                AllowedType.UBYTE,
                "Error when parsing 'ToggleRealtimeDeviceAlert' command."
            )
            val isOn = commandMap.getInt("isOn").toUByte()
            TypesValidator.validateBoolean(
                isOn,
                EngineError.COMMAND_PARSE_ERROR,
                "Error when parsing 'ToggleRealtimeDeviceAlert' command. | 'isOn' must be 0 or 1"
            )
            val payloadWriter = PayloadWriter()
            Logger.info("Real time event state: $isOn")
            payloadWriter.writeByte(isOn)
            return payloadWriter.getBytes()
        }

        /**
         * Accepts alert codes 0 through 4 and sends the code as one byte.
         */
        fun parseTriggerRealtimeDeviceAlert(commandMap: CommandMap): ByteArray {
            RequestTypesValidator.validateCommandNameAndType(
                commandMap,
                "realtimeDeviceAlert",
                AllowedType.UBYTE,
                "Error when parsing 'TriggerRealtimeDeviceAlert' command."
            )
            val realtimeDeviceAlert = commandMap.getInt("realtimeDeviceAlert").toUByte()
            when (realtimeDeviceAlert.toUInt()) {
                0U, 1U, 2U, 3U, 4U -> {}
                else -> {
                    throw EngineException(
                        EngineError.COMMAND_PARSE_ERROR,
                        "Error when parsing 'TriggerRealtimeDeviceAlert' command. | 'realtimeDeviceAlert' value does not match any value in spec. Value: $realtimeDeviceAlert"
                    )
                }
            }
            var alertName = ""
            // The range check above has already thrown for any value outside 0–4, so one branch
            // always matches. The name only feeds the log line; for example, 2 logs "Movement
            // alert" and writes the byte 2.
            when (realtimeDeviceAlert.toUInt()) {
                0U -> alertName = "Success alert"
                1U -> alertName = "Pressure alert"
                2U -> alertName = "Movement alert"
                3U -> alertName = "Confirm alert"
                4U -> alertName = "Fail alert"
            }
            val payloadWriter = PayloadWriter()
            Logger.info("Trigger device alert: $realtimeDeviceAlert - $alertName")
            payloadWriter.writeByte(realtimeDeviceAlert)
            return payloadWriter.getBytes()
        }

        /**
         * Same single-byte layout and checks as parseGetTreatmentSlot, with no range limit beyond
         * the UBYTE check.
         */
        fun parseSelectHardwareTreatmentSlot(commandMap: CommandMap): ByteArray {
            RequestTypesValidator.validateCommandNameAndType(
                commandMap,
                "slotNumber",
                AllowedType.UBYTE,
                "Error when parsing 'SelectHardwareTreatmentSlot' command."
            )
            val slotNumber = commandMap.getInt("slotNumber").toUByte()
            val payloadWriter = PayloadWriter()
            Logger.info("Treatment slot: $slotNumber")
            payloadWriter.writeByte(slotNumber)
            return payloadWriter.getBytes()
        }

        /**
         * The payload is one 16-bit field, written by PayloadWriter.writeShort.
         */
        fun parseTriggerLogFlush(commandMap: CommandMap): ByteArray {
            RequestTypesValidator.validateCommandNameAndType(
                commandMap,
                "requestCount",
                AllowedType.SHORT,
                "Error when parsing 'TriggerLogFlush' command."
            )
            // toUShort keeps the low 16 bits; for example, 70000 would become 4464. The SHORT
            // check guards the input before this conversion.
            val requestCount = commandMap.getInt("requestCount").toUShort()
            val payloadWriter = PayloadWriter()
            Logger.info("Request count: $requestCount")
            payloadWriter.writeShort(requestCount)
            return payloadWriter.getBytes()
        }

        /**
         * Layout: fileType byte, fileLength as 32 bits, fileName string, fileVersion byte. All
         * four keys are checked before the writer is created. Every error message names
         * 'TransferFile' rather than the function's own name.
         */
        fun parseStartBIBDFileTransfer(commandMap: CommandMap): ByteArray {
            RequestTypesValidator.validateCommandNameAndType(
                commandMap,
                "fileType",
                AllowedType.UBYTE,
                "Error when parsing 'TransferFile' command."
            )
            val fileType = commandMap.getInt("fileType").toUByte()
            RequestTypesValidator.validateCommandNameAndType(
                commandMap,
                "fileLength",
                AllowedType.INT,
                "Error when parsing 'TransferFile' command."
            )
            val fileLength = commandMap.getInt("fileLength")
            RequestTypesValidator.validateCommandNameAndType(
                commandMap,
                "fileName",
                AllowedType.STRING,
                "Error when parsing 'TransferFile' command."
            )
            val fileName = commandMap.getString("fileName")
            RequestTypesValidator.validateCommandNameAndType(
                commandMap,
                "fileVersion",
                AllowedType.UBYTE,
                "Error when parsing 'TransferFile' command."
            )
            val fileVersion = commandMap.getInt("fileVersion").toUByte()
            val payloadWriter = PayloadWriter()
            Logger.info("File Type: $fileType")
            payloadWriter.writeByte(fileType)
            Logger.info("File Length: ${fileLength.toUInt()}")
            // The length is validated as a signed INT but sent as its unsigned bit pattern, so a
            // negative value would go out as a large number.
            payloadWriter.writeUInt(fileLength.toUInt())
            Logger.info("File Name: $fileName")
            payloadWriter.writeString(fileName)
            Logger.info("File Version: $fileVersion")
            payloadWriter.writeByte(fileVersion)
            Logger.debug("Command Map Parser payloadWriter: ${payloadWriter.getBytes()}")
            return payloadWriter.getBytes()
        }

        /**
         * Layout: token byte, 32-bit offset, 16-bit length, then one byte per element of fileData.
         * The 'length' field is written as supplied and is separate from how many data bytes the
         * loop appends.
         */
        fun parseContinueBIBDFileTransfer(commandMap: CommandMap): ByteArray {
            RequestTypesValidator.validateCommandNameAndType(
                commandMap,
                "fileToken",
                AllowedType.UBYTE,
                "Error when parsing 'ContinueTransferFile' command."
            )
            val fileToken = commandMap.getInt("fileToken").toUByte()
            RequestTypesValidator.validateCommandNameAndType(
                commandMap,
                "offset",
                AllowedType.INT,
                "Error when parsing 'ContinueTransferFile' command."
            )
            val offset = commandMap.getInt("offset")
            RequestTypesValidator.validateCommandNameAndType(
                commandMap,
                "length",
                AllowedType.SHORT,
                "Error when parsing 'ContinueTransferFile' command."
            )
            val length = commandMap.getInt("length").toUShort()
            RequestTypesValidator.validateCommandNameAndType(
                commandMap,
                "fileData",
                AllowedType.ARRAY,
                "Error when parsing 'ContinueTransferFile' command."
            )
            // Only the array itself is type-checked; the elements are read with getNthInt without
            // a per-index check.
            val fileData = commandMap.getArray("fileData")
            val payloadWriter = PayloadWriter()
            Logger.info("File Token: $fileToken")
            payloadWriter.writeByte(fileToken)
            Logger.info("offset: ${offset.toUInt()}")
            payloadWriter.writeUInt(offset.toUInt())
            Logger.info("Length: $length")
            payloadWriter.writeShort(length)
            for (i in 0 until fileData.size()) {
                // toByte keeps the low 8 bits of each element, so 255 is sent as 0xFF and 256 as
                // 0x00.
                payloadWriter.writeByte(fileData.getNthInt(i).toByte())
            }
            Logger.debug(" Command Map Parser payloadWriter: ${payloadWriter.getBytes()}")

            return payloadWriter.getBytes()
        }

        /**
         * Required keys are treatmentUuid and duration. pauseDelay, treatmentSound, waveformType
         * and relatedData are optional and default to 0 or null. Besides building the payload,
         * this function saves related data and debug info keyed by a clock-derived engine UID.
         */
        fun parseStartBIBDTreatment(commandMap: CommandMap, engineId: UInt): ByteArray {
            RequestTypesValidator.validateCommandNameAndType(
                commandMap,
                "treatmentUuid",
                AllowedType.STRING,
                "Error when parsing 'StartBIBDTreatment' command."
            )
            val uuidString = commandMap.getString("treatmentUuid")
            val uuid: UUID
            try {
                uuid = UUID.fromString(uuidString)
            } catch (iae: IllegalArgumentException) {
                throw EngineException(
                    EngineError.COMMAND_PARSE_ERROR,
                    "Error when parsing 'StartBIBDTreatment' command. | 'treatmentUUID' string is not valid UUID. Value: $uuidString"
                )
            }

            RequestTypesValidator.validateCommandNameAndType(
                commandMap,
                "duration",
                AllowedType.INT,
                "Error when parsing 'StartBIBDTreatment' command."
            )
            val duration = commandMap.getInt("duration")


            // The optional fields are read with hasKey and a direct get, without
            // RequestTypesValidator, so the only type handling is the narrowing conversion:
            // toUShort keeps 16 bits and toByte keeps 8.
            val pauseDelay: UShort = if (commandMap.hasKey("pauseDelay")) {
                commandMap.getInt("pauseDelay").toUShort()
            } else 0u
            val treatmentSound: Byte = if (commandMap.hasKey("treatmentSound")) {
                commandMap.getInt("treatmentSound").toByte()
            } else 0
            val waveformType: Byte = if (commandMap.hasKey("waveformType")) {
                commandMap.getInt("waveformType").toByte()
            } else 0
            // A null here means no related data is stored later; the payload layout is the same
            // either way.
            val relatedData: CommandMap? = if (commandMap.hasKey("relatedData")) {
                commandMap.getMap("relatedData")
            } else null


            val payloadWriter = PayloadWriter()
            Logger.info("Treatment UUID: $uuid")
            payloadWriter.writeUUID(uuid)
            Logger.info("Treatment duration: $duration")
            // The INT-validated duration goes out as its unsigned 32-bit pattern, after the UUID
            // and before the pause delay.
            payloadWriter.writeUInt(duration.toUInt())
            Logger.info("Pause delay: $pauseDelay")
            payloadWriter.writeShort(pauseDelay)
            Logger.info("Engine UID")
            // Engine UID is the current time in tenths of a second, truncated to 32 bits
            val engineUid = (System.currentTimeMillis() / 100).toInt().toUInt()
            // For example, a clock reading of 429496729700 ms divided by 100 gives 4294967297, and
            // toInt keeps only the low 32 bits, so the value sent is 1. The same number is the key
            // for the stores below.
            payloadWriter.writeUInt(engineUid)
            Logger.info("parseStartBIBDTreatment engineUID $engineUid")
            Logger.info("Treatment sound: $treatmentSound")
            payloadWriter.writeByte(treatmentSound)
            Logger.info("Waveform type: $waveformType")
            payloadWriter.writeByte(waveformType)
            // The related data is stored under the same engineUid that goes into the payload,
            // which lets it be matched to this command by that id.
            if (relatedData != null) {
                Utils.saveRelatedData(engineUid, relatedData)
            }
            if (relatedData != null) {
                Utils.saveRelatedData(engineUid, relatedData)
            }
            Logger.debug("Sending start command with id $engineUid")
            // Records a debug state, with record_end_status set to 2, under the same engineUid. It
            // is saved before the payload is returned, so the record exists by the time the
            // command is sent.
            val debugState = JSONObject()
            debugState.put("record_end_status", 2)
            DebugInfo.saveDebugInfo(engineUid, debugState)
            return payloadWriter.getBytes()
        }

        /**
         * The payload is the extension string alone, encoded by PayloadWriter.writeString.
         */
        fun parseGetDirectoryInfo(commandMap: CommandMap): ByteArray {
            RequestTypesValidator.validateCommandNameAndType(
                commandMap,
                "fileExtension",
                AllowedType.STRING,
                "Error when parsing 'GetDirectoryInfo' command."
            )
            val fileExtension = commandMap.getString("fileExtension")
            val payloadWriter = PayloadWriter()
            payloadWriter.writeString(fileExtension)
            Logger.debug("Command Map Parser payloadWriter: ${payloadWriter.getBytes()}")
            return payloadWriter.getBytes()
        }

        /**
         * The payload is the file name string alone, after the STRING check on fileName.
         */
        fun parseGetFileInfo(commandMap: CommandMap): ByteArray {
            RequestTypesValidator.validateCommandNameAndType(
                commandMap,
                "fileName",
                AllowedType.STRING,
                "Error when parsing 'GetFileInfo' command."
            )
            val fileName = commandMap.getString("fileName")
            Logger.info("File Name: $fileName")
            val payloadWriter = PayloadWriter()
            payloadWriter.writeString(fileName)
            Logger.debug("Command Map Parser payloadWriter: ${payloadWriter.getBytes()}")
            return payloadWriter.getBytes()
        }

        /**
         * Same layout and check as parseGetFileInfo; only the error message differs.
         */
        fun parseDeleteFile(commandMap: CommandMap): ByteArray {
            RequestTypesValidator.validateCommandNameAndType(
                commandMap,
                "fileName",
                AllowedType.STRING,
                "Error when parsing 'DeleteFile' command."
            )
            val fileName = commandMap.getString("fileName")
            Logger.info("File Name: $fileName")
            val payloadWriter = PayloadWriter()
            payloadWriter.writeString(fileName)
            Logger.debug("Command Map Parser payloadWriter: ${payloadWriter.getBytes()}")
            return payloadWriter.getBytes()
        }

        /**
         * The command map is not read, and the payload is whatever an unwritten PayloadWriter
         * returns.
         */
        fun parseDeleteUploadedFiles(commandMap: CommandMap): ByteArray {
            val payloadWriter = PayloadWriter()
            Logger.debug("Command Map Parser payloadWriter: ${payloadWriter.getBytes()}")
            return payloadWriter.getBytes()
        }

        /**
         * Layout: file name string, signed playCount byte, then an unsigned playMode byte. The
         * messages name 'parsePlaySound'.
         */
        fun parsePlaySound(commandMap: CommandMap): ByteArray {
            RequestTypesValidator.validateCommandNameAndType(
                commandMap,
                "fileName",
                AllowedType.STRING,
                "Error when parsing 'parsePlaySound' command."
            )
            val fileName = commandMap.getString("fileName")
            RequestTypesValidator.validateCommandNameAndType(
                commandMap,
                "playCount",
                AllowedType.BYTE,
                "Error when parsing 'parsePlaySound' command."
            )
            // playCount is checked as a signed BYTE and written through toByte, unlike the UBYTE
            // fields elsewhere in this object.
            val playCount = commandMap.getInt("playCount").toByte()
            RequestTypesValidator.validateCommandNameAndType(
                commandMap,
                "playMode",
                AllowedType.UBYTE,
                "Error when parsing 'parsePlaySound' command."
            )
            val playMode = commandMap.getInt("playMode").toUByte()
            val payloadWriter = PayloadWriter()
            Logger.info("File Name: $fileName")
            payloadWriter.writeString(fileName)
            Logger.info("Play Count: $playCount")
            payloadWriter.writeByte(playCount)
            Logger.info("Play Mode: $playMode")
            payloadWriter.writeByte(playMode)
            Logger.debug("Command Map Parser payloadWriter: ${payloadWriter.getBytes()}")
            return payloadWriter.getBytes()
        }

        /**
         * Like parseDeleteUploadedFiles, this reads nothing from the map and returns an unwritten
         * writer's bytes.
         */
        fun parseStopSound(commandMap: CommandMap): ByteArray {
            val payloadWriter = PayloadWriter()
            Logger.debug("Command Map Parser payloadWriter: ${payloadWriter.getBytes()}")
            // No se envían argumentos a stopSound.
            return payloadWriter.getBytes()
        }

        /**
         * The map key is playbackVolume; it is sent as a single unsigned byte.
         */
        fun parseSetAudioVolume(commandMap: CommandMap): ByteArray {
            RequestTypesValidator.validateCommandNameAndType(
                commandMap,
                "playbackVolume",
                AllowedType.UBYTE,
                "Error when parsing 'SetAudioVolume' command."
            )
            val volumeLevel = commandMap.getInt("playbackVolume").toUByte()
            val payloadWriter = PayloadWriter()
            Logger.info("Volume level: $volumeLevel")
            payloadWriter.writeByte(volumeLevel)
            return payloadWriter.getBytes()
        }

        /**
         * Used as the byte limit passed to Utils.trimStringToByteLength by both treatment parsers.
         */
        private const val TREATMENT_NAME_MAX_BYTES_COUNT = 78 //78 bytes.
        /**
         * The largest zones array either treatment parser accepts; a larger array throws before
         * any zone is written.
         */
        private const val TREATMENT_ZONES_MAX_ARRAY_SIZE = 12
    }
}
