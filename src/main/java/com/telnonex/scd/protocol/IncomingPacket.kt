/*
 * Validates a raw byte array received from the device and wraps it as an IncomingPacket; the
 * companion create is the only way to build one, since the constructor is private. create runs its
 * checks in a fixed order: size, reserved start byte, protocol version, declared payload length,
 * type id, name id, then status and length consistency. On the first failure it throws
 * EngineException with COMMAND_RESPONSE_PARSE_ERROR, and it logs decoded header fields along the
 * way. After construction, the getters read type, status and payload straight from the stored
 * bytes.
 */
package com.telnonex.scd.protocol

import com.telnonex.Logger
import com.telnonex.scd.EngineError
import com.telnonex.scd.EngineException
import com.telnonex.utils.ByteSpan
import com.telnonex.utils.Utils

class IncomingPacket private constructor(bytes: ByteArray) :
    Packet(bytes) {
    /**
     * The top bit marks a response, so masking with 0x7F gives the plain command code; for example
     * a raw 0x81 reads as 0x01, the same normalization create applies.
     */
    override val packetTypeId: PacketTypeId get() {
        return PacketTypeId.fromCode((bytes[Constants.PACKET_ID_TYPE_ID_OFFSET].toInt() and 0x7F).toByte())
    }

    /**
     * create checks this byte only for command responses, so on event packets the value read here
     * is payload data rather than a status.
     */
    val status: ResponseStatus
        get() = ResponseStatus.fromCode(bytes[Constants.PACKET_RESPONSE_STATUS_BYTE_OFFSET])

    /**
     * The span length comes from the declared payloadLength, not the array size, so trailing bytes
     * that create tolerates on event packets fall outside it.
     */
    val payload: ByteSpan
        get() {
            var len: UInt = payloadLength.toUInt()
            var offset: UInt = Constants.PAYLOAD_OFFSET.toUInt()

            // Non-event packets carry a status byte before the payload
            if (!PacketTypeId.isEvent(packetTypeId)) {
                // For example a command response declaring length 5 gives a span starting one byte
                // past PAYLOAD_OFFSET with length 4; create rejects a declared length below 1, so
                // this decrement cannot wrap.
                ++offset
                --len
            }

            return ByteSpan(bytes, offset, len)
        }

    companion object {
        /**
         * The minimal-size check comes first because every later read uses a fixed header offset
         * that must exist in the array.
         */
        fun create (bytes: ByteArray): IncomingPacket {
            if (bytes.size < Constants.RESPONSE_PACKET_MINIMAL_SIZE) {
                throw EngineException(EngineError.COMMAND_RESPONSE_PARSE_ERROR, "Incoming packet has less than 9 which is minimal bytes amount required by protocol")
            }
            if (bytes[Constants.PACKET_HEADER_RESERVED_VALUE_OFFSET] != Constants.PACKET_HEADER_RESERVED_VALUE) {
                throw EngineException(EngineError.COMMAND_RESPONSE_PARSE_ERROR, "Incoming packet start byte different than -1 which is required by protocol")
            }

            val protocolVersion : Byte = bytes[Constants.PACKET_HEADER_PROTOCOL_VERSION_OFFSET]
            // Any version byte other than the two accepted ones is rejected before the length
            // field is read, because the field's position depends on the version.
            if (protocolVersion != Constants.PACKET_HEADER_PROTOCOL_VERSION && protocolVersion != Constants.PACKET_HEADER_PROTOCOL_VERSION_V2) {
                throw EngineException(EngineError.COMMAND_RESPONSE_PARSE_ERROR, ("Incoming packet protocol version used by device: " + protocolVersion + ", is unsupported"))
            }
            Logger.info("Protocol version $protocolVersion")

            // Protocol version 2 uses a two-byte payload length
            var payloadLengthShort = false
            if (protocolVersion == Constants.PACKET_HEADER_PROTOCOL_VERSION_V2) {
                payloadLengthShort = true
            }

            var payloadLength = 0
            // Version 2 reads an unsigned 16-bit length at the V2 offset; otherwise one byte is
            // masked with 0xFF, so a stored -1 becomes 255 instead of a negative length.
            if (payloadLengthShort) {
                payloadLength = Utils.readUShortFromBytes(bytes, Constants.PACKET_HEADER_PAYLOAD_LENGTH_OFFSET_V2).toInt()
            } else {
                payloadLength = (bytes[Constants.PACKET_HEADER_PAYLOAD_LENGTH_OFFSET].toInt() and 0xFF)
            }

            Logger.info("Incoming payload length: $payloadLength")
            // At least one byte is required because non-event payloads begin with the status byte,
            // which the payload getter skips.
            if (payloadLength < 1) {
                throw EngineException(
                    EngineError.COMMAND_RESPONSE_PARSE_ERROR,"Incoming packet payload length is to small to contain even status code"
                )
            }

            var bytesBigEndian = bytes.copyOfRange(Constants.PACKET_HEADER_PAYLOAD_LENGTH_OFFSET_V2, Constants.PACKET_HEADER_SIZE)
            Logger.info(Utils.bytesToPrettyHex(bytesBigEndian))
            Logger.info("Payload length $payloadLength")

            var typeId = bytes[Constants.PACKET_ID_TYPE_ID_OFFSET]
            // Asynchronous event codes are accepted as they are; anything else is treated as a
            // response, whose type byte must have its top bit set.
            var isEvent = PacketTypeId.isValidAsyncEventCode(typeId)
            if (!isEvent) {
                // Clearing the low seven bits leaves only the top bit, so zero means it was unset;
                // for example 0x01 is rejected, while 0x81 passes and is reduced to 0x01 below.
                var typeIdNormalized = (typeId.toInt() and (0x7F.inv())).toByte()
                if(typeIdNormalized.toInt() == 0) {
                    throw EngineException(
                        EngineError.COMMAND_RESPONSE_PARSE_ERROR,
                        "Response packet type id (${typeId}) has not most significant bit set, which is required by protocol")
                }
                typeId = (typeId.toInt() and 0x7F).toByte()
                if(!PacketTypeId.isValidCommandCode(typeId)) {
                    throw EngineException(
                        EngineError.COMMAND_RESPONSE_PARSE_ERROR,
                        "Response packet type id (${typeId}) is not valid response value")
                }
            }

            Logger.info("Packet type ${typeId} - ${PacketTypeId.fromCode(typeId)}")

            val packetNameId = bytes[Constants.PACKET_ID_NAME_ID_OFFSET]
            // The name id is checked against the union of all four name enums, not the one
            // matching the type id, so the type-specific branches below only affect logging.
            if(!(ConfigPacketNameId.isValid(packetNameId) ||
                        ControlPacketNameId.isValid(packetNameId) ||
                        LogEventPacketNameId.isValid(packetNameId) ||
                        RealtimeDevicePacketNameId.isValid(packetNameId)
                        )) {
                throw EngineException(
                    EngineError.COMMAND_RESPONSE_PARSE_ERROR,
                    "Incoming packet name id (${packetNameId}) is not valid response value")
            }
            Logger.info("Name id: ${packetNameId.toUByte()}")

            // Event names go through descriptionFromCode, which returns a fallback string for
            // unknown codes instead of throwing.
            if (typeId == PacketTypeId.CONFIGURATION_COMMAND.code) {
                Logger.info("Configuration Command: ${ConfigPacketNameId.fromCode(packetNameId)}")
            } else if (typeId == PacketTypeId.CONTROL_COMMAND.code) {
                Logger.info("Control Command: ${ControlPacketNameId.fromCode(packetNameId)}")
            } else if (typeId == PacketTypeId.ASYNCHRONOUS_LOG_EVENT.code) {
                Logger.info("Received event:  ${LogEventPacketNameId.descriptionFromCode(packetNameId)}")
            } else if (typeId == PacketTypeId.REALTIME_DEVICE_EVENT.code) {
                Logger.info("Received Realtime Device Event: ${RealtimeDevicePacketNameId.descriptionFromCode(packetNameId)}")
            }

            // The sequence number is read only for logging and is not checked.
            var seqNumber = Utils.readUShortFromBytes(bytes, Constants.PACKET_ID_SEQUENCE_NUMBER_OFFSET)
            // Responses need a valid status byte, and the declared length must equal the byte
            // count after the header exactly.
            if (PacketTypeId.isValidCommandCode(typeId)) {
                var status = bytes[Constants.PACKET_RESPONSE_STATUS_BYTE_OFFSET]
                if (!ResponseStatus.isValidCode(status)) {
                    throw EngineException(
                        EngineError.COMMAND_RESPONSE_PARSE_ERROR,
                        "Response status (${status}) is not valid response status value")
                }

                val actualPayloadLength = bytes.size - Constants.PAYLOAD_OFFSET
                if (actualPayloadLength != payloadLength) {
                    throw EngineException(
                        EngineError.COMMAND_RESPONSE_PARSE_ERROR,
                        "Declared payload length: $payloadLength does not match actual sent bytes count: $actualPayloadLength"
                    )
                }
            } else {
                // Events only need the declared length to fit, so trailing bytes are tolerated;
                // for example 12 payload bytes with a declared length of 10 pass.
                val actualPayloadLength = bytes.size - Constants.PAYLOAD_OFFSET
                if (payloadLength > actualPayloadLength) {
                    throw EngineException(
                        EngineError.COMMAND_RESPONSE_PARSE_ERROR,
                        "Declared payload length: $payloadLength exceeds actual sent bytes count: $actualPayloadLength"
                    )
                }
            }

            bytesBigEndian = bytes.copyOfRange(Constants.PACKET_ID_SEQUENCE_NUMBER_OFFSET, Constants.PAYLOAD_OFFSET)
            Logger.info(Utils.bytesToPrettyHex(bytesBigEndian))
            Logger.info("Sequence number ${seqNumber.toUShort()}")

            return IncomingPacket(bytes)
        }
    }
}
