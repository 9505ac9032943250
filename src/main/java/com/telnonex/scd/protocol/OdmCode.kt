/*
 * Decodes the device-info odmCode byte into one of three constants and supplies a display name for
 * each.
 */
package com.telnonex.scd.protocol

import com.telnonex.scd.EngineError
import com.telnonex.scd.EngineException

enum class OdmCode {
    UNKNOWN,
    FLEX,
    ROSTI;

    companion object {
        /**
         * Only 0, 1 and 2 map; any other value throws EngineException with
         * COMMAND_RESPONSE_PARSE_ERROR rather than mapping to UNKNOWN.
         */
        fun fromUByte(code: UByte): OdmCode {

            return when (code.toInt() and 0xFF) {
                0 -> UNKNOWN
                1 -> FLEX
                2 -> ROSTI
                else -> throw EngineException(
                    EngineError.
                    COMMAND_RESPONSE_PARSE_ERROR,
                    "Device info odmCode doesn't match any value from spec")
            }
        }

        /**
         * The when is exhaustive over the enum, so adding a constant fails compilation until a
         * branch is added here.
         */
        fun asString(odmCode: OdmCode): String {
            return when (odmCode) {
                UNKNOWN -> "UNKNOWN"
                FLEX -> "Flex"
                ROSTI -> "Rosti"
            }
        }
    }
}
