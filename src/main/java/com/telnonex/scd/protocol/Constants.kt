package com.telnonex.scd.protocol

/**
 * Base constants for [ControlPacket], [ConfigPacket], [DataResponsePacket], all sub body protocols
 * and [ScdProtocol].
 */
class Constants {
    /**
     * Layout given by these offsets: byte 0 is reserved (-1, i.e. 0xFF), 1 is the protocol
     * version, 2 holds flags, 3 the payload length, 4 the type id, 5 the name id, 6 and 7 the
     * sequence number, and the payload starts at 8. So PAYLOAD_OFFSET equals PACKET_MINIMAL_SIZE
     * (4 + 4). In version 2 the two-byte payload length starts at offset 2, where version 1 keeps
     * flags. A response status is the first payload byte, at 8, which makes the minimal response 9
     * bytes. RESPONSE_PACKET_ID_SET_MASK (-0x80) is the byte 0x80, and AND with 0x7F clears it.
     * REQUESTED_LOG_COUNT 0xFFFF is the largest 16-bit value.
     */
    companion object {

        /**
         * Offset in byte buffer containing header, packet id and ControlPacket, ConfigPacket, DataResponsePacket
         * packets without body
         */
        const val PAYLOAD_OFFSET: Int = 8

        /**
         * First byte in header packet
         */
        const val PACKET_HEADER_RESERVED_VALUE: Byte = -1

        /**
         * Id of protocol. Corresponds to second byte in header packet
         */
        const val PACKET_HEADER_PROTOCOL_VERSION: Byte = 1

        /**
         * Id of protocol. Corresponds to second byte in header packet
         */
        const val PACKET_HEADER_PROTOCOL_VERSION_V2: Byte = 2

        /**
         * Size of header packet in byte buffer
         */
        const val PACKET_HEADER_SIZE: Int = 4

        /**
         * Index of reserved value byte in header packet
         */
        const val PACKET_HEADER_RESERVED_VALUE_OFFSET: Int = 0

        /**
         * Index of protocol version byte in header packet
         */
        const val PACKET_HEADER_PROTOCOL_VERSION_OFFSET: Int = 1

        /**
         * Index of flags byte in header packet
         */
        const val PACKET_HEADER_FLAGS_OFFSET: Int = 2

        /**
         * Index of payload length byte (only payload without packet id) in header packet
         */
        const val PACKET_HEADER_PAYLOAD_LENGTH_OFFSET: Int = 3

        /**
         * Index of two bytes for payload length (only payload without packet id) in header packet
         */
        const val PACKET_HEADER_PAYLOAD_LENGTH_OFFSET_V2: Int = 2

        /**
         * Size of packet id in byte buffer. Packet Id is equals to byte[4] which includes type id (BYTE) and sequence number (WORD)
         */
        const val PACKET_ID_SIZE: Int = 4

        /**
         * Index of one byte for packet type id (see ControlPacketTypeId, ConfigPacketTypeId, DataResponsePacket)
         */
        const val PACKET_ID_TYPE_ID_OFFSET: Int = 4

        /**
         * Index of one byte for packet name id (see ControlPacketNameId, ConfigPacketNameId, DataResponsePacket)
         */
        const val PACKET_ID_NAME_ID_OFFSET: Int = 5

        /**
         * Index of two bytes for sequence number
         */
        const val PACKET_ID_SEQUENCE_NUMBER_OFFSET: Int = 6

        /**
         * Size of sequence number in bytes
         */
        const val PACKET_ID_SEQUENCE_NUMBER_SIZE: Int = 2

        /**
         * If only header and packet id not include payload
         */
        const val PACKET_MINIMAL_SIZE: Int = PACKET_HEADER_SIZE + PACKET_ID_SIZE

        /**
         * If only header, packet id and dataResponsePacket status include payload
         */
        const val RESPONSE_PACKET_MINIMAL_SIZE: Int = PACKET_ID_SIZE + PACKET_HEADER_SIZE + 1

        /**
         * Index of DataResponsePacket status byte
         */
        const val PACKET_RESPONSE_STATUS_BYTE_OFFSET: Int = 8

        /**
         * Highest bit for responsePacketId
         */
        const val RESPONSE_PACKET_ID_SET_MASK: Byte = -0x80

        /**
         * Highest bit for responsePacketId. Mask to get real packet id
         */
        const val RESPONSE_PACKET_ID_CLEAR_MASK: Byte = 0x7F

        /**
         * Initial value to ask count device logs
         */
        const val REQUESTED_LOG_COUNT: Int = 0xFFFF
    }
}
