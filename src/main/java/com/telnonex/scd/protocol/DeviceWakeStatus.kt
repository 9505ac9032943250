/*
 * Maps the device's one-byte wake status (0, 1 or 2) to a named value. isValid checks a byte and
 * fromCode converts it, throwing IllegalArgumentException for any other byte.
 */
package com.telnonex.scd.protocol

enum class DeviceWakeStatus(val code: Byte) {
    NOT_AWAKE(0x00),
    AWAKE(0x01),
    CHARGER_CONNECTED(0x02);

    companion object {

        fun isValid(code: Byte): Boolean {
            return code == NOT_AWAKE.code
                    || code == AWAKE.code
                    || code == CHARGER_CONNECTED.code
        }

        fun fromCode(code: Byte): DeviceWakeStatus {
            return when (code) {
                NOT_AWAKE.code -> NOT_AWAKE
                AWAKE.code -> AWAKE
                CHARGER_CONNECTED.code -> CHARGER_CONNECTED

                else -> throw IllegalArgumentException("Not valid DeviceWakeStatus code")
            }
        }
    }
}
