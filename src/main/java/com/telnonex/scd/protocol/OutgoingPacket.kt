/*
 * Builds the byte packets sent to the device. parseCommand takes a command map, validates its type
 * and name ids, and picks the configuration or control payload encoder. That encoder either
 * returns a fixed payload or hands the map to a CommandMapParser routine. create then writes the
 * header, id fields, sequence number and payload into one array sized for that payload. New
 * commands draw their sequence number from the shared counter in Packet, while log event
 * acknowledgements reuse the incoming packet's sequence number and protocol version.
 */
package com.telnonex.scd.protocol

import com.telnonex.Logger
import com.telnonex.react.CommandMap
import com.telnonex.scd.EngineError
import com.telnonex.scd.EngineException
import com.telnonex.scd.protocol.parsers.CommandMapParser
import com.telnonex.scd.protocol.types.DateTime2
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Instances come only from the companion's create, which sizes the array and fills every field;
 * the Packet constructor has already written the reserved header byte by then.
 */
class OutgoingPacket private constructor(bytes: ByteArray) : Packet(bytes) {
    companion object {
        /**
         * Key names for command map fields; parseCommand below reads the payload key.
         */
        const val PACKET_NAME_ID_FIELD_NAME = "packetNameId"
        const val PACKET_TYPE_ID_FIELD_NAME = "packetTypeId"
        const val PAYLOAD_FIELD_NAME = "payload"

        /**
         * Accept and reject status bytes; getLogEventAcknowledgement sends whatever byte it is
         * given as the whole payload.
         */
        const val LOG_AR_SUCCESS_ACK_STATUS_ACCEPT: Byte = 0x00
        const val LOG_AR_SUCCESS_ACK_STATUS_REJECT: Byte = 0x01

        const val LOG_AR_ACK_STATUS_FIELD_NAME = "acknowledgementStatus"
        const val TLF_COUNT_FIELD_NAME = "requestCount"

        /**
         * Encodes a configuration command's payload. Names that take no input return an empty
         * array and ignore the map. SET_CLOCK also ignores the map and encodes DateTime2.now(), so
         * the time sent is the moment the packet is built.
         */
        private fun parseConfigPayloadMap(payloadCommandMap: CommandMap?, nameId: ConfigPacketNameId): ByteArray {
            return when (nameId) {
                ConfigPacketNameId.GET_DEVICE_INFO -> byteArrayOf()
                ConfigPacketNameId.SET_CLOCK -> DateTime2.now().toBytes()
                ConfigPacketNameId.GET_CLOCK -> byteArrayOf()
                ConfigPacketNameId.GET_BATTERY_LEVEL -> byteArrayOf()
                ConfigPacketNameId.GET_TCS_HEAD_INFO -> byteArrayOf()
                ConfigPacketNameId.GET_BRADETRO_USER_ID -> byteArrayOf()
                ConfigPacketNameId.GET_WAKE_STATUS -> byteArrayOf()
                ConfigPacketNameId.GET_AUDIO_VOLUME -> byteArrayOf()
                else -> {
                    // Every remaining name needs the map, so a missing or null payload fails with
                    // COMMAND_PARSE_ERROR before any parser runs; the message carries the numeric
                    // name code.
                    if(payloadCommandMap == null) {
                        throw EngineException(
                            EngineError.COMMAND_PARSE_ERROR,
                            "'payload' must be present for this config command. Command: ${nameId.code.toInt()}"
                        )
                    }

                    Logger.info("Outgoing Config Packet")
                    // Each branch returns the finished payload bytes from its CommandMapParser
                    // routine. A name in neither list reaches the final branch and throws a plain
                    // Exception, not an EngineException.
                    return when (nameId) {
                        ConfigPacketNameId.SET_TREATMENT_SLOT -> CommandMapParser.parseSetTreatmentSlot(payloadCommandMap)
                        ConfigPacketNameId.GET_TREATMENT_SLOT -> CommandMapParser.parseGetTreatmentSlot(payloadCommandMap)
                        ConfigPacketNameId.TOGGLE_TCS_HEAD_EXPIRATION_EVENTS -> CommandMapParser.parseToggleTCSHeadExpirationEvent(
                            payloadCommandMap
                        )
                        ConfigPacketNameId.SET_BRADETRO_USER_ID -> CommandMapParser.parseSetBradeTroUserId(payloadCommandMap)
                        ConfigPacketNameId.TRIGGER_LOG_FLUSH -> CommandMapParser.parseTriggerLogFlush(payloadCommandMap)
                        ConfigPacketNameId.START_BIBD_FILE_TRANSFER -> CommandMapParser.parseStartBIBDFileTransfer(
                            payloadCommandMap
                        )

                        ConfigPacketNameId.CONTINUE_BIBD_FILE_TRANSFER -> CommandMapParser.parseContinueBIBDFileTransfer(
                            payloadCommandMap
                        )

                        ConfigPacketNameId.GET_DIRECTORY_INFO -> CommandMapParser.parseGetDirectoryInfo(
                            payloadCommandMap
                        )
                        ConfigPacketNameId.GET_FILE_INFO -> CommandMapParser.parseGetFileInfo(payloadCommandMap)
                        ConfigPacketNameId.DELETE_FILE -> CommandMapParser.parseDeleteFile(payloadCommandMap)
                        ConfigPacketNameId.DELETE_UPLOADED_AUDIO_FILES -> CommandMapParser.parseDeleteUploadedFiles(
                            payloadCommandMap
                        )
                        ConfigPacketNameId.SET_AUDIO_VOLUME -> CommandMapParser.parseSetAudioVolume(payloadCommandMap)
                        else -> throw Exception("Should never be there. ConfigPacketNameId ${nameId.name} in when clause not mentioned")
                    }
                }
            }
        }

        /**
         * Same scheme as the configuration encoder, for control commands; engineId is passed on
         * only to the START_BIBD_TREATMENT parser.
         */
        private fun parseControlPayloadMap(
            payloadCommandMap: CommandMap?,
            nameId: ControlPacketNameId,
            engineId: UInt
        ): ByteArray {
            return when (nameId) {
                ControlPacketNameId.STOP_TREATMENT -> byteArrayOf()
                ControlPacketNameId.SOFT_RESET_DEVICE -> byteArrayOf()
                ControlPacketNameId.HARD_RESET_DEVICE -> byteArrayOf()
                ControlPacketNameId.ERASE_ALL_BUT_AUDIO -> byteArrayOf()
                ControlPacketNameId.ERASE_AND_FORMAT -> byteArrayOf()
                else -> {
                    // As with configuration commands, a control command that carries a payload
                    // fails with COMMAND_PARSE_ERROR when no map was given.
                    if(payloadCommandMap == null) {
                        throw EngineException(
                            EngineError.COMMAND_PARSE_ERROR,
                            "'payload' must be present for this control command. Command: ${nameId.code.toInt()}"
                        )
                    }

                    Logger.debug("Outgoing Control Packet")
                    return when (nameId) {
                        ControlPacketNameId.START_TREATMENT_SLOT -> CommandMapParser.parseStartTreatmentSlot(
                            payloadCommandMap
                        )
                        ControlPacketNameId.START_DEFINED_TREATMENT -> CommandMapParser.parseStartDefinedTreatment(
                            payloadCommandMap
                        )
                        ControlPacketNameId.PAUSE_RESUME_TREATMENT -> CommandMapParser.parsePauseResumeTreatment(
                            payloadCommandMap
                        )
                        ControlPacketNameId.TOGGLE_REALTIME_DEVICE_ALERT -> CommandMapParser.parseToggleRealtimeDeviceAlert(
                            payloadCommandMap
                        )
                        ControlPacketNameId.TRIGGER_REALTIME_DEVICE_ALERT -> CommandMapParser.parseTriggerRealtimeDeviceAlert(
                            payloadCommandMap
                        )
                        ControlPacketNameId.SELECT_HARDWARE_TREATMENT_SLOT -> CommandMapParser.parseSelectHardwareTreatmentSlot(
                            payloadCommandMap
                        )
                        ControlPacketNameId.START_BIBD_TREATMENT-> CommandMapParser.parseStartBIBDTreatment(
                            payloadCommandMap, engineId
                        )
                        ControlPacketNameId.PLAY_SOUND -> CommandMapParser.parsePlaySound(payloadCommandMap)
                        ControlPacketNameId.STOP_SOUND -> CommandMapParser.parseStopSound(payloadCommandMap)
                        else -> throw Exception("Should never be there. ControlPacketNameId ${nameId.name} in when clause not mentioned")
                    }
                }
            }
        }

        /**
         * Lays out a complete packet in an array of payload.size + PAYLOAD_OFFSET bytes, so the
         * payload fills the tail exactly. For example, a 3-byte payload gives PAYLOAD_OFFSET + 3
         * bytes. The setters touch separate offsets. The protocol version is not written here, so
         * a caller that needs it sets it afterwards.
         */
        fun create(packetTypeId: Byte, packetNameId: Byte, payload: ByteArray, sequenceNumber: UShort): OutgoingPacket {
            val packet = OutgoingPacket(ByteArray(payload.size + Constants.PAYLOAD_OFFSET))

            Logger.info("Outgoing payload length: ${payload.size}")
            // The length field is 16 bits, and toUShort keeps only the low 16 bits of the size.
            packet.setPayloadLength(payload.size.toUShort())
            // PacketTypeId.fromCode in this log line throws IllegalArgumentException for a code it
            // does not map. create therefore accepts 0x82 but not, for example, 0x81.
            Logger.info("Packet type id: $packetTypeId - ${PacketTypeId.fromCode(packetTypeId)}")
            packet.setRawPacketTypeId(packetTypeId)
            Logger.info("Name id: ${packetNameId.toUByte()}")
            // TRIGGER_LOG_FLUSH is logged by its request count, read big-endian from the first two
            // payload bytes; a count of 0 is logged as a log-count query. The payload must hold at
            // least two bytes or the read throws.
            if (packetTypeId == PacketTypeId.CONFIGURATION_COMMAND.code && ConfigPacketNameId.fromCode(packetNameId) == ConfigPacketNameId.TRIGGER_LOG_FLUSH) {
                val requestCount = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN).short
                Logger.debug("Request count ${requestCount.toUShort()}")
                if(requestCount == 0.toShort()) {
                    Logger.info("Configuration Command: GET_AVAILABLE_LOG_COUNT")
                } else {
                    Logger.info("Configuration Command: TRIGGER_LOG_FLUSH")
                }
            } else if (packetTypeId == PacketTypeId.CONFIGURATION_COMMAND.code) {
                Logger.info("Configuration Command: ${ConfigPacketNameId.fromCode(packetNameId)}")
            }else if(packetTypeId == PacketTypeId.CONTROL_COMMAND.code) {
                Logger.info("Control Command: ${ControlPacketNameId.fromCode(packetNameId)}")
            } else if(packetTypeId == PacketTypeId.ASYNCHRONOUS_LOG_EVENT.code) {
                Logger.info("Log Event: ${LogEventPacketNameId.descriptionFromCode(packetNameId)}")
            } else if(packetTypeId == PacketTypeId.REALTIME_DEVICE_EVENT.code) {
                Logger.info("Realtime Device name: ${RealtimeDevicePacketNameId.descriptionFromCode(packetNameId)}")
            }
            packet.setPacketNameId(packetNameId)
            Logger.info("Sequence number: $sequenceNumber")
            packet.setSequenceNumber(sequenceNumber)
            packet.setPayload(payload)

            return packet
        }

        /**
         * Uses engine id 0, which only the START_BIBD_TREATMENT payload reads.
         */
        fun parseCommand(commandMap: CommandMap): OutgoingPacket {
            return parseCommand(commandMap, 0u)
        }

        fun parseCommand(commandMap: CommandMap, engineId: UInt): OutgoingPacket {
            val packetTypeId = RequestTypesValidator.validateCommandPacketTypeId(commandMap)
            val packetNameId = RequestTypesValidator.validatePacketNameId(
                commandMap,
                EngineError.COMMAND_PARSE_ERROR
            )
            // An absent payload key and an explicit null both give null here, and each encoder
            // decides whether it needs a map.
            val payloadCommandMap = if (commandMap.hasKey(PAYLOAD_FIELD_NAME) && !commandMap.isNull(PAYLOAD_FIELD_NAME)) {
                commandMap.getMap(PAYLOAD_FIELD_NAME)
            } else null

            // Configuration commands use the configuration encoder; every other type returned by
            // the validator is encoded as a control command.
            val payload = if (packetTypeId == PacketTypeId.CONFIGURATION_COMMAND) {
                parseConfigPayloadMap(
                    payloadCommandMap,
                    ConfigPacketNameId.fromCode(packetNameId)
                )
            } else {
                parseControlPayloadMap(
                    payloadCommandMap,
                    ControlPacketNameId.fromCode(packetNameId),
                    engineId
                )
            }

            // Each command takes the next value of Packet's shared counter, so commands built one
            // after another get consecutive numbers, wrapping to 0 after 65535.
            return create(packetTypeId.code, packetNameId, payload, Packet.getNextSequenceNumber())
        }

        /**
         * Builds the reply to an incoming log event. The type byte is the log event code with bit
         * 7 set, so 2 becomes 0x82. The name id and sequence number are echoed from the incoming
         * packet, and the only payload byte is accept.
         */
        fun getLogEventAcknowledgement(packet: IncomingPacket, accept: Byte): OutgoingPacket {
            val protocol: Int = packet.protocolVersion
            val payload = byteArrayOf(accept)

            val ack = create(
                PacketTypeId.ASYNCHRONOUS_LOG_EVENT.asResponseCode(),
                packet.logEventPacketNameId.code,
                payload,
                packet.sequenceNumber
            )
            // create leaves the protocol version unwritten, so it is copied from the incoming
            // packet here. Int to Byte keeps the low eight bits, which round-trips the 0..255
            // value that protocolVersion returns.
            ack.setProtocolVersion(protocol.toByte())

            return ack
        }
    }
}
