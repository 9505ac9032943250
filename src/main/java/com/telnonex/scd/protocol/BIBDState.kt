/*
 * Maps the one-byte state codes of the BIBD protocol to named states. isValid checks a raw byte
 * and fromCode converts it, so callers can check first to avoid the exception.
 */
package com.telnonex.scd.protocol

enum class BIBDState(val code: Byte) {
    ACTIVE(0),
    CCC_ENDED(1),
    PAUSED(2),
    STOPPED(3),
    CCC_ALERT(4),
    SCRUBBING_ALERT(5),
    /**
     * Codes are not contiguous: 6 through 8 are unassigned, so isValid returns false for them and
     * fromCode throws.
     */
    COMPLETE(9),
    BATTERY_TOO_LOW(10),
    ERROR_UNKNOWN(11);

    companion object {

        fun isValid(code: Byte): Boolean {
            return code == ACTIVE.code
                    || code == CCC_ENDED.code
                    || code == PAUSED.code
                    || code == STOPPED.code
                    || code == CCC_ALERT.code
                    || code == SCRUBBING_ALERT.code
                    || code == COMPLETE.code
                    || code == BATTERY_TOO_LOW.code
                    || code == ERROR_UNKNOWN.code
        }

        /**
         * Any byte not listed, such as 6 or any negative value, throws IllegalArgumentException
         * rather than returning null.
         */
        fun fromCode(code: Byte): BIBDState {
            return when (code) {
                ACTIVE.code -> ACTIVE
                CCC_ENDED.code -> CCC_ENDED
                PAUSED.code -> PAUSED
                STOPPED.code -> STOPPED
                CCC_ALERT.code -> CCC_ALERT
                SCRUBBING_ALERT.code -> SCRUBBING_ALERT
                COMPLETE.code -> COMPLETE
                BATTERY_TOO_LOW.code -> BATTERY_TOO_LOW
                ERROR_UNKNOWN.code -> ERROR_UNKNOWN

                else -> throw IllegalArgumentException("Not valid BIBDState code")
            }
        }
    }
}
