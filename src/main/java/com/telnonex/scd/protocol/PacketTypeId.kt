/*
 * Maps the one-byte packet type codes 0 to 3 to named types, and forms a response code by setting
 * the high bit of a type code.
 */
package com.telnonex.scd.protocol

import kotlin.experimental.or

enum class PacketTypeId(val code: Byte) {
    CONFIGURATION_COMMAND(0),
    CONTROL_COMMAND(1),
    ASYNCHRONOUS_LOG_EVENT(2),
    REALTIME_DEVICE_EVENT(3);

    /**
     * Sets bit 7, so 2 becomes 0x82 and 0 becomes 0x80.
     */
    fun asResponseCode(): Byte {
        return (code.toUByte() or 0b10000000U).toByte()
    }

    companion object {
        /**
         * Accepts the four plain codes and the response form of the log event code; any other
         * response form, such as 0x81, throws.
         */
        fun fromCode(code: Byte): PacketTypeId {
            return when (code) {
                CONFIGURATION_COMMAND.code -> CONFIGURATION_COMMAND
                CONTROL_COMMAND.code -> CONTROL_COMMAND
                ASYNCHRONOUS_LOG_EVENT.code -> ASYNCHRONOUS_LOG_EVENT
                REALTIME_DEVICE_EVENT.code -> REALTIME_DEVICE_EVENT
                // Response form of the log event code (high bit set)
                ASYNCHRONOUS_LOG_EVENT.code or 0x80.toByte() -> ASYNCHRONOUS_LOG_EVENT
                else -> throw IllegalArgumentException("Unrecognized PacketTypeId value: ${code.toInt()}")
            }
        }

        /**
         * Only the plain codes 0 and 1 count; response forms with bit 7 set return false.
         */
        fun isValidCommandCode(code: Byte): Boolean {
            return code == CONFIGURATION_COMMAND.code || code == CONTROL_COMMAND.code
        }

        fun isValidAsyncEventCode(code: Byte): Boolean {
            return code == ASYNCHRONOUS_LOG_EVENT.code || code == REALTIME_DEVICE_EVENT.code
        }

        fun isEvent(typeId: PacketTypeId): Boolean {
            return typeId == ASYNCHRONOUS_LOG_EVENT || typeId == REALTIME_DEVICE_EVENT
        }
    }
}
