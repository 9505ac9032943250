package com.telnonex.scd.protocol

import com.telnonex.Logger
import com.telnonex.utils.Utils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.experimental.and

/**
 * Header layout: [0]=0xff, [1]=protocol version, [2..3]=payload length, [4]=type, [5]=name,
 * [6..7]=sequence, all big-endian. The payload starts at 8.
 */
open class Packet(protected val bytes: ByteArray) {
    init {
        setConstantBytes()
    }

    companion object {
        /**
         * Shared by all packets. It starts at 0 and wraps from 65535 back to 0.
         */
        private var sequenceNumberCounter: UShort = 0u
        fun getNextSequenceNumber(): UShort {
            val sequenceNumber = sequenceNumberCounter
            sequenceNumberCounter = (sequenceNumberCounter + 1u).toUShort()

            return sequenceNumber
        }

        /**
         * Builds an empty-payload log event response from the name byte and sequence bytes of a
         * raw event. Any exception, such as an array too short, yields null.
         */
        fun tryToGetAsyncResponseFromMalformedEvent(bytes: ByteArray): OutgoingPacket? {
            return try {
                val eventNameId = bytes[5]
                val sequenceNumber = Utils.readUShortFromBytes(bytes, 6)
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

    val rawBytes: ByteArray get() {
        return bytes
    }

    fun setConstantBytes() {
        bytes[0] = 0xff.toByte()
    }

    fun setProtocolVersion(protocol: Byte) {
        bytes[1] = protocol
    }

    var protocolVersion: Int
        set(value) = setProtocolVersion(value.toByte())
        get() {
        return bytes[1].toUByte().toInt()
    }

    fun setPayloadLength(length: UShort) {
        val bytes = ByteArray(2)
        // Big-endian: 0x1234 stores 0x12 at [2] and 0x34 at [3].
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).putShort(length.toShort())

        this.bytes[2] = buffer.get(0)
        this.bytes[3] = buffer.get(1)
    }

    val payloadLength: UShort get() {
        return Utils.readUShortFromBytes(bytes, 2)
    }

    fun setRawPacketTypeId(typeId: Byte) {
        bytes[4] = typeId
    }

    open val packetTypeId: PacketTypeId get() {
        return PacketTypeId.fromCode(rawPacketTypeId.toByte())
    }

    val rawPacketTypeId: UByte get() {
        return bytes[4].toUByte()
    }

    fun setPacketNameId(nameId: Byte) {
        bytes[5] = nameId
    }

    val controlPacketNameId: ControlPacketNameId get() {
        return ControlPacketNameId.fromCode(rawPacketNameId.toByte())
    }

    val configPacketNameId: ConfigPacketNameId get() {
        return ConfigPacketNameId.fromCode(rawPacketNameId.toByte())
    }

    val rawPacketNameId: UByte get() {
        return bytes[5].toUByte()
    }

    val logEventPacketNameId: LogEventPacketNameId get() {
        return LogEventPacketNameId.fromCode(bytes[5])
    }

    val realtimeDeviceEventPacketNameId: RealtimeDevicePacketNameId get() {
        return RealtimeDevicePacketNameId.fromCode(bytes[5])
    }

    fun setSequenceNumber(sequenceNumber: UShort) {
        val bytes = ByteArray(2)
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).putShort(sequenceNumber.toShort())
        this.bytes[6] = buffer.get(0)
        this.bytes[7] = buffer.get(1)
    }

    /**
     * Type, name and sequence read as one int. Type 0x82, name 0x05, sequence 0x0010 gives
     * 0x82050010, which is negative as an Int.
     */
    val packetIdAsInt: Int get() {
        val bytes = bytes.copyOfRange(4, 8)
        return ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).int
    }

    /**
     * Clearing the response bit makes a response id equal its request id: 0x82050010 becomes
     * 0x02050010.
     */
    val packetIdAsIntWithFirstBitCleared: Int get() {
        val bytes = bytes.copyOfRange(4, 8)
        bytes[0] = bytes[0] and 0x7F.toByte()

        return ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).int
    }

    val sequenceNumber: UShort get() {
        return Utils.readUShortFromBytes(bytes, 6)
    }

    fun setPayload(payload: ByteArray) {
        payload.copyInto(bytes, 8)
    }
}
