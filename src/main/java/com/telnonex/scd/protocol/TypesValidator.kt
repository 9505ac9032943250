/*
 * Holds stateless range checks for raw protocol bytes. Each check returns normally on an accepted
 * value and otherwise throws EngineException with the caller's error code and the caller's message
 * followed by the rejected value.
 */
package com.telnonex.scd.protocol

import com.telnonex.scd.EngineError
import com.telnonex.scd.EngineException

class TypesValidator {
    companion object {
        @Throws(EngineException::class)
        fun validateODMEnum(code: UByte, error: EngineError, message: String) {
            // Only 0x00, 0x01 and 0x02 pass; the UByte is widened to UInt so it can be compared
            // with the unsigned literals.
            if (code.toUInt() != 0x00u && code.toUInt() != 0x01u && code.toUInt() != 0x02u) {
                throw EngineException(error, "$message | Value: $code")
            }
        }

        @Throws(EngineException::class)
        fun validateBoolean(bool: UByte, error: EngineError, message: String) {
            if (bool.toUInt() != 0x00u && bool.toUInt() != 0x01u) {
                throw EngineException(error, "$message | Value: $bool")
            }
        }

        @Throws(EngineException::class)
        fun validateResponseStatus(status: Byte, error: EngineError, message: String) {
            // Takes a signed Byte, so only 0x00–0x05 pass; a byte of 0xFF arrives as -1, fails,
            // and shows as "Value: -1" in the message.
            val valid = status == 0x00.toByte() ||
                        status == 0x01.toByte() ||
                        status == 0x02.toByte() ||
                        status == 0x03.toByte() ||
                        status == 0x04.toByte() ||
                        status == 0x05.toByte()

            if (!valid) {
                throw EngineException(error, "$message | Value: $status")
            }
        }

        @Throws(EngineException::class)
        fun validateTreatmentSlotStartTypeEnum(code: UByte, error: EngineError, message: String) {
            val isValid = when (code.toUInt()) {
                0x00u, 0x01u, 0x02u, 0x03u, 0x04u, 0x05u, 0x06u -> true
                // 0xFF is accepted alongside 0x00–0x06, while 0x07 through 0xFE throw.
                0xFFu -> true
                else -> false
            }
            if (!isValid) {
                throw EngineException(error, "$message | Value: $code")
            }
        }
    }
}
