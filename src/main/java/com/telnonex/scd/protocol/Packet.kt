/*
 * Wraps a packet's byte array and reads and writes its header and id fields at fixed offsets taken
 * from Constants. Setters write multi-byte fields big-endian, and getters decode values or map
 * them to the protocol's id enums. The companion holds a process-wide sequence counter, plus a
 * fallback that builds an empty log event response from raw bytes.
 */
package com.telnonex.scd.protocol

import com.telnonex.Logger
import com.telnonex.utils.Utils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.experimental.and

/**
 * bytes is the live backing array; every setter writes into it directly.
 */
open class Packet(protected val bytes: ByteArray) {
    init {
        // This runs for subclasses too, so the reserved header byte is written even into bytes
        // supplied from outside.
        setConstantBytes()
    }

    companion object {
        /**
         * Shared by all packets in the process. getNextSequenceNumber returns the current value
         * and then advances it, so the first call gives 0, and after 65535 the UShort conversion
         * wraps the next value to 0.
         */
        private var sequenceNumberCounter: UShort = 0u
        fun getNextSequenceNumber(): UShort {
            val sequenceNumber = sequenceNumberCounter
            sequenceNumberCounter = (sequenceNumberCounter + 1u).toUShort()

            return sequenceNumber
        }

        /**
         * Builds an empty-payload log event response from bytes that could not be parsed normally,
         * using only the name id and sequence number at their fixed offsets. Any exception, such
         * as an array too short for those offsets, is logged and gives null.
         */
        fun tryToGetAsyncResponseFromMalformedEvent(bytes: ByteArray): OutgoingPacket? {
            return try {
                val eventNameId = bytes[Constants.PACKET_ID_NAME_ID_OFFSET]
                val sequenceNumber = Utils.readUShortFromBytes(bytes, Constants.PACKET_ID_SEQUENCE_NUMBER_OFFSET)
                OutgoingPacket.create(
                    PacketTypeId.ASYNCHRONOUS_LOG_EVENT.asResponseCode(),
                    eventNameId,
                    byteArrayOf(),
                    sequenceNumber
                )
            } catch (e: Exception) {
                Logger.debug(
                    "Packet::tryToGetAsyncResponseFromMalformedEvent(): Unable to parse bytes for malformed event response. Error: ${e.message}"
                )
                null
            }
        }
    }

    /**
     * Returns the backing array itself, so writes through it change this packet.
     */
    val rawBytes: ByteArray get() {
        return bytes
    }

    fun setConstantBytes() {
        bytes[Constants.PACKET_HEADER_RESERVED_VALUE_OFFSET] = Constants.PACKET_HEADER_RESERVED_VALUE
    }

    fun setProtocolVersion(protocol: Byte) {
        bytes[Constants.PACKET_HEADER_PROTOCOL_VERSION_OFFSET] = protocol
    }

    /**
     * Read as unsigned, so values run from 0 to 255; the setter keeps only the low byte of the
     * Int.
     */
    var protocolVersion: Int
        set(value) = setProtocolVersion(value.toByte())
        get() {
        return bytes[Constants.PACKET_HEADER_PROTOCOL_VERSION_OFFSET].toUByte().toInt()
    }

    /**
     * Writes the length big-endian across two header bytes. For 300 (0x012C), the high byte 0x01
     * goes to the V2 offset and 0x2C goes to the other offset; payloadLength reads back starting
     * at the V2 offset.
     */
    fun setPayloadLength(length: UShort) {
        val bytes = ByteArray(2)
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).putShort(length.toShort())

        this.bytes[Constants.PACKET_HEADER_PAYLOAD_LENGTH_OFFSET_V2] = buffer.get(0)
        this.bytes[Constants.PACKET_HEADER_PAYLOAD_LENGTH_OFFSET] = buffer.get(1)
    }

    val payloadLength: UShort get() {
        return Utils.readUShortFromBytes(bytes, Constants.PACKET_HEADER_PAYLOAD_LENGTH_OFFSET_V2)
    }

    fun setRawPacketTypeId(typeId: Byte) {
        bytes[Constants.PACKET_ID_TYPE_ID_OFFSET] = typeId
    }

    /**
     * Throws IllegalArgumentException when the stored type code is one that PacketTypeId.fromCode
     * does not map.
     */
    open val packetTypeId: PacketTypeId get() {
        return PacketTypeId.fromCode(rawPacketTypeId.toByte())
    }

    val rawPacketTypeId: UByte get() {
        return bytes[Constants.PACKET_ID_TYPE_ID_OFFSET].toUByte()
    }

    fun setPacketNameId(nameId: Byte) {
        bytes[Constants.PACKET_ID_NAME_ID_OFFSET] = nameId
    }

    val controlPacketNameId: ControlPacketNameId get() {
        return ControlPacketNameId.fromCode(rawPacketNameId.toByte())
    }

    val configPacketNameId: ConfigPacketNameId get() {
        return ConfigPacketNameId.fromCode(rawPacketNameId.toByte())
    }

    val rawPacketNameId: UByte get() {
        return bytes[Constants.PACKET_ID_NAME_ID_OFFSET].toUByte()
    }

    val logEventPacketNameId: LogEventPacketNameId get() {
        return LogEventPacketNameId.fromCode(bytes[Constants.PACKET_ID_NAME_ID_OFFSET])
    }

    val realtimeDeviceEventPacketNameId: RealtimeDevicePacketNameId get() {
        return RealtimeDevicePacketNameId.fromCode(bytes[Constants.PACKET_ID_NAME_ID_OFFSET])
    }

    /**
     * Big-endian: 0x1234 puts 0x12 at the offset and 0x34 in the byte after it.
     */
    fun setSequenceNumber(sequenceNumber: UShort) {
        val bytes = ByteArray(2)
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).putShort(sequenceNumber.toShort())
        this.bytes[Constants.PACKET_ID_SEQUENCE_NUMBER_OFFSET] = buffer.get(0)
        this.bytes[Constants.PACKET_ID_SEQUENCE_NUMBER_OFFSET + 1] = buffer.get(1)
    }

    /**
     * Copies the bytes from the header size up to the minimal packet size and reads the first four
     * of them as one big-endian Int.
     */
    val packetIdAsInt: Int get() {
        val bytes = bytes.copyOfRange(Constants.PACKET_HEADER_SIZE, Constants.PACKET_MINIMAL_SIZE)
        return ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).int
    }

    val packetIdAsIntWithFirstBitCleared: Int get() {
        val bytes = bytes.copyOfRange(Constants.PACKET_HEADER_SIZE, Constants.PACKET_MINIMAL_SIZE)
        // The mask is applied to the copy, so the packet's own bytes are left unchanged.
        bytes[0] = bytes[0] and Constants.RESPONSE_PACKET_ID_CLEAR_MASK

        return ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).int
    }

    val sequenceNumber: UShort get() {
        return Utils.readUShortFromBytes(bytes, Constants.PACKET_ID_SEQUENCE_NUMBER_OFFSET)
    }

    /**
     * Copies the payload in at PAYLOAD_OFFSET and does not touch the length field. The array must
     * have room for the payload, which create ensures by sizing the array from it.
     */
    fun setPayload(payload: ByteArray) {
        payload.copyInto(bytes, Constants.PAYLOAD_OFFSET)
    }
}
