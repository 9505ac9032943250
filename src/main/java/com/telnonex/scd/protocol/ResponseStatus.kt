/*
 * Maps the one-byte status codes 0x00 to 0x05 in a response to named statuses. Each constant's
 * string repeats its name. isValidCode and fromCode accept exactly the same six codes, so a caller
 * can test first to avoid fromCode's exception.
 */
package com.telnonex.scd.protocol

enum class ResponseStatus(val code: Byte, val string: String) {
    SUCCESS(0x00.toByte(), "SUCCESS"), INVALID_PACKET_ID(
        0x01.toByte(),
        "INVALID_PACKET_ID"
    ),
    INVALID_PAYLOAD(0x02.toByte(), "INVALID_PAYLOAD"), INVALID_STATE(
        0x03.toByte(),
        "INVALID_STATE"
    ),
    IN_PROGRESS(0x04.toByte(), "IN_PROGRESS"), UNKNOWN_ERROR(0x05.toByte(), "UNKNOWN_ERROR");

    companion object {
        /**
         * True only for 0x00 through 0x05; any other byte, such as 0x06, returns false.
         */
        fun isValidCode(code: Byte): Boolean {
            return code == SUCCESS.code ||
                    code == INVALID_PACKET_ID.code ||
                    code == INVALID_PAYLOAD.code ||
                    code == INVALID_STATE.code ||
                    code == IN_PROGRESS.code ||
                    code == UNKNOWN_ERROR.code
        }

        /**
         * Throws IllegalArgumentException for any byte outside 0x00 to 0x05.
         */
        fun fromCode(code: Byte): ResponseStatus {
            return when (code) {
                SUCCESS.code -> SUCCESS
                INVALID_PACKET_ID.code -> INVALID_PACKET_ID
                INVALID_PAYLOAD.code -> INVALID_PAYLOAD
                INVALID_STATE.code -> INVALID_STATE
                IN_PROGRESS.code -> IN_PROGRESS
                UNKNOWN_ERROR.code -> UNKNOWN_ERROR
                else -> throw IllegalArgumentException("Not valid ResponseStatus code.")
            }
        }
    }
}
