/*
 * Decodes device command-response payloads into string-keyed maps. Two public entry points, one
 * per channel, switch on the response type and hand the ByteSpan to a private parser. Response
 * types with nothing to decode get a fresh empty map. Each parser wraps the bytes in its own
 * PayloadReader and reads fields strictly in wire order, so the order of the read calls is the
 * payload layout. Some parsers change their layout by protocol version or stop after a non-success
 * result byte; wake-status and set-volume failures throw EngineException with
 * COMMAND_RESPONSE_PARSE_ERROR, and no state is kept between calls.
 */
package com.telnonex.scd.protocol.parsers

import com.telnonex.Logger
import com.telnonex.scd.EngineError
import com.telnonex.scd.EngineException
import com.telnonex.scd.FileActionResult
import com.telnonex.scd.protocol.ConfigPacketNameId
import com.telnonex.scd.protocol.ConfigPacketNameId.*
import com.telnonex.scd.protocol.ControlPacketNameId
import com.telnonex.scd.protocol.ControlPacketNameId.*
import com.telnonex.scd.protocol.DeviceWakeStatus
import com.telnonex.scd.protocol.OdmCode
import com.telnonex.scd.protocol.PayloadReader
import com.telnonex.scd.protocol.TypesValidator
import com.telnonex.scd.protocol.VolumeActionResult
import com.telnonex.scd.protocol.types.DateTime2
import com.telnonex.scd.protocol.types.DeviceInfo
import com.telnonex.scd.protocol.types.DeviceInfoP2
import com.telnonex.utils.ByteSpan
import com.telnonex.utils.Utils

/**
 * Parser for command response payloads: dispatches on the response type and decodes the
 * corresponding payload into a map.
 */
class CommandResponseParser {
    /**
     * All parsers live in the companion, so callers use them without an instance and every call
     * starts from a fresh reader.
     */
    companion object {

        /**
         * Parses a config-channel command response. [protocol] selects the V1 or V2 layout of
         * the `getDeviceInfo` and `getClock` payloads. [deltaTimeCorrection] is applied to the
         * V1 `getClock` date; pass null to skip.
         */
        fun parseConfigCommandResponse(
            responseType: ConfigPacketNameId,
            bytes: ByteSpan,
            protocol: Int,
            deltaTimeCorrection: Long?,
        ): Map<String, Any> {
            // The when is an expression over an enum, so it must cover every constant; adding a
            // ConfigPacketNameId value will not compile until it is mapped here.
            return when (responseType) {
                GET_DEVICE_INFO -> parseDeviceInfo(bytes, protocol)
                GET_CLOCK -> parseGetClock(bytes, deltaTimeCorrection, protocol)
                // For SET_CLOCK and the other branches that return mutableMapOf(), the bytes are
                // ignored and nothing is read.
                SET_CLOCK -> mutableMapOf()
                SET_TREATMENT_SLOT -> mutableMapOf()
                GET_TREATMENT_SLOT -> parseGetTreatmentSlot(bytes)
                GET_BATTERY_LEVEL -> parseGetBatteryLevel(bytes)
                TOGGLE_TCS_HEAD_EXPIRATION_EVENTS -> mutableMapOf()
                GET_TCS_HEAD_INFO -> parseGetTCSHeadInfo(bytes)
                SET_BRADETRO_USER_ID -> mutableMapOf()
                GET_BRADETRO_USER_ID -> parseGetBradeTroUserId(bytes)
                GET_WAKE_STATUS -> parseGetWakeStatus(bytes)
                TRIGGER_LOG_FLUSH -> parseTriggerLogFlush(bytes)
                START_BIBD_FILE_TRANSFER -> parseStartBIBDFileTransfer(bytes)
                CONTINUE_BIBD_FILE_TRANSFER -> parseContinueBIBDFileTransfer(bytes)
                GET_DIRECTORY_INFO -> parseGetDirectoryInfo(bytes)
                GET_FILE_INFO -> parseGetFileInfo(bytes)
                DELETE_FILE -> parseDeleteFile(bytes)
                DELETE_UPLOADED_AUDIO_FILES -> parseDeleteUploadedFiles(bytes)
                SET_AUDIO_VOLUME -> parseSetVolume(bytes)
                GET_AUDIO_VOLUME -> parseGetVolume(bytes)
            }
        }

        /**
         * Parses a control-channel command response.
         */
        fun parseControlCommandResponse(
            responseType: ControlPacketNameId,
            bytes: ByteSpan,
        ): Map<String, Any> {
            // The same exhaustive rule applies to ControlPacketNameId; only pause/resume and the
            // two sound responses read a payload.
            return when (responseType) {
                START_TREATMENT_SLOT -> mutableMapOf()
                START_DEFINED_TREATMENT -> mutableMapOf()
                PAUSE_RESUME_TREATMENT -> parsePauseResumeTreatment(bytes)
                STOP_TREATMENT -> mutableMapOf()
                TOGGLE_REALTIME_DEVICE_ALERT -> mutableMapOf()
                SOFT_RESET_DEVICE -> mutableMapOf()
                HARD_RESET_DEVICE -> mutableMapOf()
                TRIGGER_REALTIME_DEVICE_ALERT -> mutableMapOf()
                SELECT_HARDWARE_TREATMENT_SLOT -> mutableMapOf()
                START_BIBD_TREATMENT -> mutableMapOf()
                ERASE_ALL_BUT_AUDIO -> mutableMapOf()
                ERASE_AND_FORMAT -> mutableMapOf()
                PLAY_SOUND -> parsePlaySound(bytes)
                STOP_SOUND -> parseStopSound(bytes)
            }
        }

        // MARK: - Config responses

        private fun parseDeviceInfo(bytes: ByteSpan, protocolVersion: Int): Map<String, Any> {
            // The layouts differ by version. V1 is node address, ODM, firmware x3, then model,
            // serial, name, mfr id and mfr model strings. V2 is device class, ODM, firmware x3,
            // bootloader x3, then model, serial, batch, name, mfr id and mfr model.
            val reader = PayloadReader(bytes)
            val isV1 = protocolVersion == 1

            val deviceClass: UByte
            val nodeAddress: UByte
            // Only one of deviceClass and nodeAddress comes from the wire; the other is set to
            // zero. In V1 the node address byte is later passed as lssVersion.
            if (isV1) {
                deviceClass = 0u
                nodeAddress = reader.readUByte()
            } else {
                deviceClass = reader.readUByte()
                nodeAddress = 0u
            }
            Logger.info("Device class: $deviceClass")

            val odmValue = reader.readUByte()
            Logger.info("ODM value: $odmValue")
            // The raw byte is checked against the spec with the parse error code before
            // OdmCode.fromUByte converts it. The converted code is only logged, and the raw
            // odmValue goes into the result.
            TypesValidator.validateODMEnum(
                odmValue,
                EngineError.COMMAND_RESPONSE_PARSE_ERROR,
                "ODM Value that came from device in DeviceInfo doesn't match any value from spec.",
            )
            val odmCode = OdmCode.fromUByte(odmValue)
            Logger.info("Odm: $odmCode")

            val fwMajor = reader.readUByte()
            Logger.info("Firmware version major: $fwMajor")
            val fwMinor = reader.readUByte()
            Logger.info("Firmware version minor: $fwMinor")
            val fwRevision = reader.readUByte()
            Logger.info("Firmware version revision: $fwRevision")

            // V1 has no bootloader bytes, so the reads are skipped entirely rather than consuming
            // payload, and the three versions stay zero.
            val bootMajor: UByte = if (isV1) 0u else reader.readUByte()
            val bootMinor: UByte = if (isV1) 0u else reader.readUByte()
            val bootRevision: UByte = if (isV1) 0u else reader.readUByte()
            if (!isV1) {
                Logger.info("Boot loader version major: $bootMajor")
                Logger.info("Boot loader version minor: $bootMinor")
                Logger.info("Boot loader version revision: $bootRevision")
            }

            val modelNumber = reader.readString()
            Logger.info("Device model number: $modelNumber")
            val serialNumber = reader.readString()
            Logger.info("Device serial number: $serialNumber")
            // The batch string exists only in V2, between serial and name. Reading it in V1 would
            // shift every later string by one field.
            val batchNumber: String = if (isV1) "" else reader.readString()
            if (!isV1) {
                Logger.info("Device batch number: $batchNumber")
            }
            val deviceName = reader.readString()
            Logger.info("Device name: $deviceName")
            val mfrId = reader.readString()
            Logger.info("Mfr id: $mfrId")
            val mfrModelNumber = reader.readString()
            Logger.info("Mfr model number: $mfrModelNumber")

            // DeviceInfoP2 is assigned to a DeviceInfo variable, so both layouts end in the same
            // asMap call below.
            val deviceInfo: DeviceInfo = if (isV1) {
                DeviceInfo(
                    deviceClass = deviceClass,
                    lssVersion = nodeAddress,
                    odmEnum = odmValue,
                    majorVersion = fwMajor,
                    minorVersion = fwMinor,
                    patchVersion = fwRevision,
                    bradetroDeviceModelNumber = modelNumber,
                    bradetroDeviceSerialNumber = serialNumber,
                    bradetroDeviceName = deviceName,
                    bluetoothChipManufacturerId = mfrId,
                    bluetoothChipModelNumber = mfrModelNumber,
                )
            } else {
                DeviceInfoP2(
                    devClass = deviceClass,
                    odm = odmValue,
                    majVer = fwMajor,
                    minVer = fwMinor,
                    patVer = fwRevision,
                    modelNum = modelNumber,
                    serialNum = serialNumber,
                    name = deviceName,
                    mfrId = mfrId,
                    mfrModelNum = mfrModelNumber,
                    bootMajorVersion = bootMajor,
                    bootMinorVersion = bootMinor,
                    bootPatchVersion = bootRevision,
                    bradetroDeviceBatchNumber = batchNumber,
                )
            }

            return deviceInfo.asMap()
        }

        private fun parseGetClock(
            bytes: ByteSpan,
            deltaTimeCorrection: Long?,
            protocolVersion: Int,
        ): Map<String, Any> {
            Logger.trace("CommandResponseParser::parseGetClock()")
            val reader = PayloadReader(bytes)

            if (protocolVersion == 1) {
                // V1 uses a DateTime2 structure
                Logger.debug("Parsing V1 date")
                // date is a var because applyCorrection returns a corrected DateTime2 that
                // replaces the original.
                var date: DateTime2 = reader.readDateTime2()
                Logger.info("DateTime2: ${date.toMap()}")
                // A null correction leaves the device date as read. The correction is used only in
                // this V1 branch.
                if (deltaTimeCorrection != null) {
                    date = date.applyCorrection(deltaTimeCorrection)
                    Logger.info("DateTime2 post correction: ${date.toMap()}")
                }
                return date.toMap()

            } else {
                // V2 uses an unsigned 32-bit seconds count (secondsSinceDE)
                Logger.debug("Parsing V2 date")
                // Widening to Long keeps values above Int.MAX_VALUE positive, for example
                // 3,000,000,000 stays 3000000000 instead of wrapping negative.
                val secondsSinceDE = reader.readUInt32().toLong()
                Logger.info("Time: $secondsSinceDE")

                return mutableMapOf(
                    "secondsSinceDE" to secondsSinceDE,
                )
            }
        }

        /**
         * The layout is slot byte, 128-bit UUID, name string, red/green/blue bytes, zone count
         * byte, then per zone a duration byte and a 32-bit facial-area mask.
         */
        private fun parseGetTreatmentSlot(bytes: ByteSpan): Map<String, Any> {
            val reader = PayloadReader(bytes)
            val slotNumber = reader.readUByte()
            Logger.info("Treatment slot number: $slotNumber")

            val treatmentUuid = reader.read128UUID()
            Logger.info("Treatment UUID: $treatmentUuid")

            val treatmentName = reader.readString()
            Logger.info("Treatment name: $treatmentName")

            val red = reader.readUByte()
            Logger.info("LED color red: $red")
            val green = reader.readUByte()
            Logger.info("LED color green: $green")
            val blue = reader.readUByte()
            Logger.info("LED color blue: $blue")

            // The UByte fields are widened to Int so map consumers see plain numbers from 0 to
            // 255.
            val treatmentSlot = mutableMapOf<String, Any>(
                "slotNumber" to slotNumber.toInt(),
                "treatmentUuid" to treatmentUuid,
                "treatmentName" to treatmentName,
                "red" to red.toInt(),
                "green" to green.toInt(),
                "blue" to blue.toInt(),
            )

            // The total adds up UByte durations in a UInt. At most 255 zones of 255 each gives
            // 65025, so it cannot overflow. For example, durations 30, 45 and 15 give 90.
            var totalTreatmentTime: UInt = 0u
            val zoneCount = reader.readUByte()
            Logger.info("Zone count: $zoneCount")
            // The array is pre-filled with empty maps so the loop can index by n. A zone count of
            // zero yields an empty array and a total of 0.
            val zones = Array<MutableMap<String, Any>>(zoneCount.toInt()) { mutableMapOf() }

            for (n in 0 until zoneCount.toInt()) {
                Logger.info("Zone $n")
                val zoneDuration = reader.readUByte()
                Logger.info("Zone duration: $zoneDuration")
                val zoneFacial = reader.readUInt32()
                Logger.info("Zone facial area bit mask: $zoneFacial")
                zones[n]["duration"] = zoneDuration.toInt()
                // toInt reinterprets the 32-bit mask, so masks with the top bit set become
                // negative, for example 0x80000000 becomes -2147483648.
                zones[n]["facialAreaBitMask"] = zoneFacial.toInt()
                totalTreatmentTime += zoneDuration
            }
            treatmentSlot["totalTreatmentTime"] = totalTreatmentTime.toInt()
            // Zones are stored as an Array, not a List, inside the slot map. The whole slot is
            // nested under the single "treatmentSlot" key.
            treatmentSlot["zones"] = zones

            return mutableMapOf("treatmentSlot" to treatmentSlot)
        }

        private fun parseGetBatteryLevel(bytes: ByteSpan): Map<String, Any> {
            val reader = PayloadReader(bytes)
            val batteryLevel = reader.readUByte()
            Logger.info("Battery level: $batteryLevel")
            return mutableMapOf("batteryLevel" to batteryLevel.toInt())
        }

        private fun parseGetTCSHeadInfo(bytes: ByteSpan): Map<String, Any> {
            val reader = PayloadReader(bytes)
            // The head id is exactly 16 bytes wide, read as a fixed-size string rather than a
            // length-prefixed one.
            val headId = reader.readFixedSizedString(16u)
            Logger.info("TCS head id: $headId")
            return mutableMapOf("tcsHeadId" to headId)
        }

        private fun parseGetBradeTroUserId(bytes: ByteSpan): Map<String, Any> {
            val reader = PayloadReader(bytes)
            // Exactly 32 raw bytes are read and returned as a hex string through Utils.bytesToHex.
            val userIdShaHash = reader.readByteArray(32u)
            Logger.info("BradeTro user id: $userIdShaHash")
            return mutableMapOf("userIdShaHash" to Utils.bytesToHex(userIdShaHash))
        }

        private fun parseGetWakeStatus(bytes: ByteSpan): Map<String, Any> {
            val reader = PayloadReader(bytes)
            val wakeStatusEnum = reader.readUByte()
            Logger.info("Wake status value: $wakeStatusEnum")

            // The byte is converted to a signed Byte for DeviceWakeStatus, so codes 128 to 255
            // arrive as negative values. isValid is checked before fromCode.
            val wakeStatusCode = wakeStatusEnum.toByte()
            if (!DeviceWakeStatus.isValid(wakeStatusCode)) {
                throw EngineException(
                    EngineError.COMMAND_RESPONSE_PARSE_ERROR,
                    "GetWakeStatus 'wakeStatusEnum' field doesn't match any value from the spec." +
                        " Value: $wakeStatusEnum",
                )
            }
            // The enum is used only for logging; the returned map carries the raw code as an Int.
            val wakeStatus = DeviceWakeStatus.fromCode(wakeStatusCode)
            Logger.info("Wake status: $wakeStatus")

            return mutableMapOf("wakeStatus" to wakeStatusEnum.toInt())
        }

        // MARK: - Control responses

        private fun parsePauseResumeTreatment(bytes: ByteSpan): Map<String, Any> {
            // The state byte is passed through as an Int without checking it against any enum.
            val reader = PayloadReader(bytes)
            val pauseResumeStateEnum = reader.readUByte()
            Logger.info("Pause resume state: $pauseResumeStateEnum")
            return mutableMapOf("pauseResumeState" to pauseResumeStateEnum.toInt())
        }

        // MARK: - File Transfer config responses

        private fun parseTriggerLogFlush(bytes: ByteSpan): Map<String, Any> {
            val reader = PayloadReader(bytes)
            // An unsigned 16-bit count, so remainingLogCount ranges from 0 to 65535.
            val logCount = reader.readUInt16()
            Logger.info("[TLF] Log count: $logCount")
            return mutableMapOf("remainingLogCount" to logCount.toInt())
        }

        private fun parseStartBIBDFileTransfer(bytes: ByteSpan): Map<String, Any> {
            val reader = PayloadReader(bytes)
            var result = mutableMapOf<String, Any>()

            val fileActionResult = reader.readUByte()
            Logger.info("File Action Result: $fileActionResult")
            // firstOrNull gives null for codes not in FileActionResult. Null is not SUCCESS, so
            // unknown codes also take the early return below.
            val fileActionResultEnum = FileActionResult.entries.firstOrNull { it.rawValue == fileActionResult }

            result["fileActionResult"] = fileActionResult.toInt()

            // On any non-success result, the map holds only fileActionResult and the token byte is
            // never read.
            if (fileActionResultEnum != FileActionResult.SUCCESS) {
                // Stop execution here if response was NOT success
                return result
            }

            // The token is read as a signed Byte and stored as a Byte, not widened to Int like the
            // other fields.
            val fileHandleToken = reader.readByte()
            Logger.info("File Handle Token: $fileHandleToken")

            result["fileHandleToken"] = fileHandleToken

            return result
        }

        private fun parseContinueBIBDFileTransfer(bytes: ByteSpan): Map<String, Any> {
            val reader = PayloadReader(bytes)
            var result = mutableMapOf<String, Any>()

            // Only the result byte is decoded; success and failure return the same shape.
            val fileActionResult = reader.readUByte()
            Logger.info("File Action Result: $fileActionResult")

            result["fileActionResult"] = fileActionResult.toInt()

            return result
        }

        private fun parseGetDirectoryInfo(bytes: ByteSpan): Map<String, Any> {
            val reader = PayloadReader(bytes)
            val resultType = mutableMapOf<String, Any>()

            val fileActionResult = reader.readUByte()
            Logger.info("File Action Result: $fileActionResult")
            // As in the start-transfer parser, unknown codes map to null and are treated as
            // non-success.
            val fileActionResultEnum = FileActionResult.entries.firstOrNull { it.rawValue == fileActionResult }

            // Stop execution here if response was NOT success
            if (fileActionResultEnum != FileActionResult.SUCCESS) {
                resultType["fileActionResult"] = fileActionResult.toInt()
                return resultType
            }

            val fileInfos = mutableListOf<Any>()

            // Number of files
            val numberOfFiles = reader.readUByte().toInt()

            val results = mutableListOf<String>()

            for (i in 0 until numberOfFiles) {
                val fileInfo = mutableMapOf<String, Any>()

                val fileName = reader.readString()
                fileInfo["fileName"] = fileName

                val fileSize = reader.readUInt32()
                fileInfo["fileSize"] = fileSize

                val fileType = reader.readByte()
                fileInfo["fileType"] = fileType

                val fileVers = reader.readUByte()
                fileInfo["fileVersion"] = fileVers

                // Each file becomes text such as {fileName=a.wav, fileSize=1024, fileType=1,
                // fileVersion=2}. mutableMapOf keeps insertion order, so the keys always appear in
                // read order.
                results.add("{${fileInfo.entries.joinToString(", ") { "${it.key}=${it.value}" }}}")
            }

            // fileInfos is returned as one string, for example "[{...}, {...}]". Zero files gives
            // "[]".
            val output = results.joinToString(", ", "[", "]")

            return mapOf(
                "fileActionResult" to fileActionResult.toInt(),
                "fileInfos" to output
            )
        }

        private fun parseGetFileInfo(bytes: ByteSpan): Map<String, Any> {
            val reader = PayloadReader(bytes)

            val fileActionResult = reader.readUByte()
            Logger.info("File Action Result: $fileActionResult")
            // Unknown result codes become null here and return only fileActionResult.
            val fileActionResultEnum = FileActionResult.entries.firstOrNull { it.rawValue == fileActionResult }

            // Stop execution here if response was NOT success
            if (fileActionResultEnum != FileActionResult.SUCCESS) {
                var resultType = mutableMapOf<String, Any>()
                resultType["fileActionResult"] = fileActionResult.toInt()
                return resultType
            }

            var fileSize: UInt = 0u
            var fileType: Byte = 0
            var fileVersion: UByte = 0u
            // If Success result code, parse the payload
            if (fileActionResult == 0.toUByte()) {
                fileSize = reader.readUInt32()
                fileType = reader.readByte()
                fileVersion = reader.readUByte()
            }
            // fileSize.toInt() turns sizes of 2^31 or more negative, for example 3,000,000,000
            // becomes -1294967296. fileType and fileVersion keep their Byte and UByte types.
            return mapOf(
                "fileActionResult" to fileActionResult.toInt(),
                "fileSize" to fileSize.toInt(),
                "fileType" to fileType,
                "fileVersion" to fileVersion,
            )
        }

        private fun parseDeleteFile(bytes: ByteSpan): Map<String, Any> {
            val reader = PayloadReader(bytes)
            // Only the result byte is decoded and returned as an Int, whatever its value.
            val fileActionResult = reader.readUByte()
            Logger.info("File Action Result: $fileActionResult")

            var result = mutableMapOf<String, Any>()
            result["fileActionResult"] = fileActionResult.toInt()

            return result
        }

        private fun parseDeleteUploadedFiles(bytes: ByteSpan): Map<String, Any> {
            val reader = PayloadReader(bytes)
            // Same single-byte shape as deleteFile; the code is not checked against
            // FileActionResult.
            val fileActionResult = reader.readUByte()
            Logger.info("File Action Result: $fileActionResult")

            var result = mutableMapOf<String, Any>()
            result["fileActionResult"] = fileActionResult.toInt()

            return result

        }

        private fun parsePlaySound(bytes: ByteSpan): Map<String, Any> {
            val reader = PayloadReader(bytes)
            var result = mutableMapOf<String, Any>()

            // The result code is returned raw as an Int; no success check is made here.
            val soundActionResult = reader.readUByte()
            Logger.debug("Sound Action Result: $soundActionResult")
            result["soundActionResult"] = soundActionResult.toInt()

            return result
        }

        private fun parseStopSound(bytes: ByteSpan): Map<String, Any> {
            val reader = PayloadReader(bytes)
            // Like playSound, the result byte is passed through without validation.
            val soundActionResult = reader.readUByte()
            Logger.info("Sound Action Result: $soundActionResult")

            return mutableMapOf(
                "soundActionResult" to soundActionResult.toInt(),
            )
        }

        private fun parseSetVolume(bytes: ByteSpan): Map<String, Any> {
            val reader = PayloadReader(bytes)
            val volumeActionResult = reader.readUByte()
            Logger.info("Set Volume result: $volumeActionResult")

            // Any code other than VolumeActionResult.SUCCESS throws, so a returned map always
            // holds the success code.
            val volumeActionResultEnum = VolumeActionResult.fromCode(volumeActionResult.toByte())
            if (volumeActionResultEnum != VolumeActionResult.SUCCESS) {
                throw EngineException(
                    EngineError.COMMAND_RESPONSE_PARSE_ERROR,
                    "Set Volume ended with non success status: $volumeActionResult",
                )
            }

            return mutableMapOf("volumeActionResult" to volumeActionResult.toInt())
        }

        private fun parseGetVolume(bytes: ByteSpan): Map<String, Any> {
            val reader = PayloadReader(bytes)
            // The volume byte is returned as an Int from 0 to 255 with no range check.
            val playbackVolume = reader.readUByte()
            Logger.info("Get Volume value: $playbackVolume")

            return mutableMapOf("playbackVolume" to playbackVolume.toInt())
        }
    }
}
