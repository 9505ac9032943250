/*
 * Checks that a field of a CommandMap, or an entry of a CommandMap.Array, is present, non-null and
 * of the expected AllowedType. On the first failed check it throws an EngineException carrying the
 * chosen EngineError and the message "prefix | reason". The public wrappers fix the error code:
 * COMMAND_PARSE_ERROR for commands and LOG_DEVICE_EVENT_AR_PARSE_ERROR for log AR maps. The packet
 * header helpers run the same field check, then test the value against the PacketTypeId,
 * ConfigPacketNameId or ControlPacketNameId code sets. All methods are stateless companion
 * functions.
 */
package com.telnonex.scd.protocol

import com.telnonex.react.CommandMap
import com.telnonex.scd.EngineError
import com.telnonex.scd.EngineException
import com.telnonex.scd.protocol.parsers.CommandMapParser.AllowedType
import com.telnonex.utils.Utils

class RequestTypesValidator {
    companion object {
        /**
         * Checks run in a fixed order: presence, then null, then type, so the message names the
         * first thing that is wrong. An AllowedType not named in any branch only needs the key to
         * be present and non-null.
         */
        private fun validateNameAndType(
            commandMap: CommandMap, fieldName: String, type: AllowedType,
            errorCode: EngineError, errorMessagePrefix: String = "Error",
        ) {
            if (!commandMap.hasKey(fieldName)) {
                throw EngineException(
                    errorCode,
                    "$errorMessagePrefix | ${"'$fieldName' field is not present in command map"}"
                )
            }
            // This check comes after hasKey, so a missing key is reported as missing, not as null.
            if (commandMap.isNull(fieldName)) {
                throw EngineException(
                    errorCode,
                    "$errorMessagePrefix | ${"'$fieldName' field has null value"}"
                )
            }
            // The four numeric types must all be ints in the map. UBYTE, BYTE and SHORT then
            // narrow the value with the matching Utils range check, while INT needs only isInt.
            when (type) {
                AllowedType.INT, AllowedType.UBYTE, AllowedType.BYTE, AllowedType.SHORT -> {
                    if (!commandMap.isInt(fieldName)) {
                        throw EngineException(
                            errorCode,
                            "$errorMessagePrefix | ${"'$fieldName' field is not numeric value"}"
                        )
                    }
                    // The range helpers run only after isInt has succeeded, so getInt is reached
                    // only for numeric values.
                    if (type === AllowedType.UBYTE && !Utils.isUByte(
                            commandMap.getInt(
                                fieldName
                            )
                        )
                    ) {
                        throw EngineException(
                            errorCode,
                            "$errorMessagePrefix | ${"'$fieldName' field is not unsigned byte value"}"
                        )
                    }
                    if (type === AllowedType.BYTE && !Utils.isByte(
                            commandMap.getInt(
                                fieldName
                            )
                        )
                    ) {
                        throw EngineException(
                            errorCode,
                            "$errorMessagePrefix | ${"'$fieldName' field is not byte value"}"
                        )
                    }
                    if (type === AllowedType.SHORT && !Utils.isShort(
                            commandMap.getInt(
                                fieldName
                            )
                        )
                    ) {
                        throw EngineException(
                            errorCode,
                            "$errorMessagePrefix | ${"'$fieldName' field is not short value"}"
                        )
                    }
                }

                else -> {}
            }
            // These checks sit outside the when, which only handles numeric types, and each fires
            // only for its own type.
            if (type === AllowedType.STRING && !commandMap.isString(fieldName)) {
                throw EngineException(
                    errorCode,
                    "$errorMessagePrefix | ${"'$fieldName' field is not string value"}"
                )
            }
            if (type === AllowedType.ARRAY && !commandMap.isArray(fieldName)) {
                throw EngineException(
                    errorCode,
                    "$errorMessagePrefix | ${"'$fieldName' field is not array value"}"
                )
            }
            if (type === AllowedType.MAP && !commandMap.isMap(fieldName)) {
                throw EngineException(
                    errorCode,
                    "$errorMessagePrefix | ${"'$fieldName' field is not map value"}"
                )
            }
        }

        /**
         * Mirrors validateNameAndType for array entries, using the index in the messages in place
         * of the field name.
         */
        private fun validateIndexAndType(
            array: CommandMap.Array, index: Int,
            type: AllowedType, errorCode: EngineError, errorMessagePrefix: String,
        ) {
            // Indexes at or past the end are rejected; for example, index 3 in a 3-element array
            // throws "3 not present in array".
            if (index >= array.size()) {
                throw EngineException(
                    errorCode,
                    "$errorMessagePrefix | $index not present in array"
                )
            }
            if (array.isNthNull(index)) {
                throw EngineException(errorCode, "$errorMessagePrefix | value at $index is null")
            }
            when (type) {
                AllowedType.INT, AllowedType.UBYTE, AllowedType.BYTE, AllowedType.SHORT -> {
                    if (!array.isNthInt(index)) {
                        throw EngineException(
                            errorCode,
                            "$errorMessagePrefix | value at $index is not numeric value"
                        )
                    }
                    if (type === AllowedType.UBYTE && !Utils.isUByte(array.getNthInt(index))) {
                        throw EngineException(
                            errorCode,
                            "$errorMessagePrefix | value at $index is not unsigned byte value"
                        )
                    }
                    if (type === AllowedType.BYTE && !Utils.isByte(array.getNthInt(index))) {
                        throw EngineException(
                            errorCode,
                            "$errorMessagePrefix | value at $index is not byte value"
                        )
                    }
                    if (type === AllowedType.SHORT && !Utils.isShort(array.getNthInt(index))) {
                        throw EngineException(
                            errorCode,
                            "$errorMessagePrefix | value at $index is not short value"
                        )
                    }
                }

                else -> {}
            }
            if (type === AllowedType.STRING && !array.isNthString(index)) {
                throw EngineException(
                    errorCode,
                    "$errorMessagePrefix | value at $index is not string value"
                )
            }
            if (type === AllowedType.ARRAY && !array.isNthArray(index)) {
                throw EngineException(
                    errorCode,
                    "$errorMessagePrefix | value at $index is not array value"
                )
            }
            if (type === AllowedType.MAP && !array.isNthMap(index)) {
                throw EngineException(
                    errorCode,
                    "$errorMessagePrefix | value at $index is not map value"
                )
            }
        }

        /**
         * Reports failures as COMMAND_PARSE_ERROR.
         */
        fun validateCommandIndexAndType(
            array: CommandMap.Array, index: Int,
            type: AllowedType, errorMessagePrefix: String,
        ) {
            validateIndexAndType(array, index, type, EngineError.COMMAND_PARSE_ERROR, errorMessagePrefix)
        }

        fun validateCommandNameAndType(
            commandMap: CommandMap, fieldName: String,
            type: AllowedType, errorMessagePrefix: String,
        ) {
            validateNameAndType(
                commandMap,
                fieldName,
                type,
                EngineError.COMMAND_PARSE_ERROR,
                errorMessagePrefix
            )
        }

        /**
         * Same checks as the command version but reported as LOG_DEVICE_EVENT_AR_PARSE_ERROR.
         */
        fun validateLogARNameAndType(
            logAR: CommandMap, fieldName: String,
            type: AllowedType, errorMessagePrefix: String,
        ) {
            validateNameAndType(
                logAR, fieldName, type,
                EngineError.LOG_DEVICE_EVENT_AR_PARSE_ERROR,
                errorMessagePrefix
            )
        }

        /**
         * command chooses both the error code and which PacketTypeId code set is valid.
         * clearFirstBit applies only on the event path.
         */
        private fun validatePacketTypeId(
            map: CommandMap,
            command: Boolean,
            clearFirstBit: Boolean,
        ): PacketTypeId {
            val commandParseErrorCode = EngineError.COMMAND_PARSE_ERROR
            // The field check uses this code too, so a missing or non-byte packetTypeId in a log
            // AR map reports LOG_DEVICE_EVENT_AR_PARSE_ERROR.
            val eventParseErrorCode =
                if (command) commandParseErrorCode else EngineError.LOG_DEVICE_EVENT_AR_PARSE_ERROR
            validateNameAndType(
                map,
                "packetTypeId",
                AllowedType.BYTE,
                eventParseErrorCode,
                "Packet header map parsing error."
            )
            // Safe to narrow here because the BYTE check above has already passed.
            var packetTypeId = map.getInt("packetTypeId").toByte()
            if (command) {
                if (!PacketTypeId.isValidCommandCode(packetTypeId)) {
                    throw EngineException(
                        eventParseErrorCode,
                        "'packetTypeId' value not valid CommandTypeId"
                    )
                }
            } else {
                if (clearFirstBit) {
                    // Keeps only the low 7 bits before the event-code lookup. For example, -123 is
                    // byte 0x85; toUInt sign-extends it to 0xFFFFFF85, and masking with 0x7F
                    // leaves 0x05.
                    packetTypeId = (packetTypeId.toUInt() and 0x7Fu).toByte()
                }
                if (!PacketTypeId.isValidAsyncEventCode(packetTypeId)) {
                    throw EngineException(
                        eventParseErrorCode,
                        "'packetTypeId' value not valid EventTypeId"
                    )
                }
            }
            return PacketTypeId.fromCode(packetTypeId)
        }

        /**
         * Log AR headers have their top bit cleared before being checked as async event codes.
         */
        fun validateLogARPacketTypeId(map: CommandMap): PacketTypeId {
            return validatePacketTypeId(map, command = false, clearFirstBit = true)
        }

        /**
         * Command headers are checked as they are, with no bit cleared.
         */
        fun validateCommandPacketTypeId(map: CommandMap): PacketTypeId {
            return validatePacketTypeId(map, command = true, clearFirstBit = false)
        }

        /**
         * The caller supplies the error code. The value must fit an unsigned byte and be a known
         * config or control name id.
         */
        fun validatePacketNameId(map: CommandMap, errorCode: EngineError): Byte {
            validateNameAndType(
                map,
                "packetNameId",
                AllowedType.UBYTE,
                errorCode,
                "Packet header map parsing error."
            )
            // An unsigned value above 127 becomes a negative Byte here; for example, 200 becomes
            // -56, and the isValid checks compare that signed byte.
            val packetNameId = map.getInt("packetNameId").toByte()
            if (!ConfigPacketNameId.isValid(packetNameId) && !ControlPacketNameId.isValid(
                    packetNameId
                )
            ) {
                throw EngineException(
                    errorCode,
                    "'packetNameId' value not valid CommandOperationId"
                )
            }
            // Returns the raw byte, not an enum constant, since it may belong to either name id
            // set.
            return packetNameId
        }
    }
}
