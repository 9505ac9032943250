/*
 * Maps the twelve one-byte treatment state codes to enum constants and back. isValid says whether
 * a byte is one of them, and fromCode returns the matching constant or throws. Both compare the
 * input against each constant's code in declaration order, so a new constant must be added to both
 * chains before either accepts it.
 */
package com.telnonex.scd.protocol

/**
 * ODM_TreatmentState enum values.
 *
 * Valid values: 0x00–0x0B. All others are reserved and must be rejected.
 */
enum class TreatmentState(val code: Byte) {
    /**
     * Codes run without gaps from 0x00 to 0x0B, one per constant, and no two constants share a
     * code, so the order of the comparisons never changes which constant matches.
     */
    ACTIVE(0x00),
    ZONE_TRANSITION(0x01),
    PAUSED(0x02),
    STOPPED(0x03),
    PRESSURE_ALERT(0x04),
    MOVEMENT_ALERT(0x05),
    NO_MOVEMENT(0x06),
    NO_PRESSURE(0x07),
    NO_MOVEMENT_AND_NO_PRESSURE(0x08),
    COMPLETE(0x09),
    BATTERY_TOO_LOW(0x0A),
    ERROR_UNKNOWN(0x0B);

    companion object {
        /**
         * Strictly valid TreatmentState codes are 0x00–0x0B.
         * All other values are reserved/invalid.
         */
        fun isValid(code: Byte): Boolean =
            code == ACTIVE.code
            || code == ZONE_TRANSITION.code
            || code == PAUSED.code
            || code == STOPPED.code
            || code == PRESSURE_ALERT.code
            || code == MOVEMENT_ALERT.code
            || code == NO_MOVEMENT.code
            || code == NO_PRESSURE.code
            || code == NO_MOVEMENT_AND_NO_PRESSURE.code
            || code == COMPLETE.code
            || code == BATTERY_TOO_LOW.code
            || code == ERROR_UNKNOWN.code

        /**
         * Parse a [TreatmentState] from its [code], throwing
         * [IllegalArgumentException] for unrecognised values.
         */
        fun fromCode(code: Byte): TreatmentState {
            // Checks run top to bottom; for example, 0x0A fails ten comparisons and returns
            // BATTERY_TOO_LOW on the eleventh.
            return if (code == ACTIVE.code) {
                ACTIVE
            } else if (code == ZONE_TRANSITION.code) {
                ZONE_TRANSITION
            } else if (code == PAUSED.code) {
                PAUSED
            } else if (code == STOPPED.code) {
                STOPPED
            } else if (code == PRESSURE_ALERT.code) {
                PRESSURE_ALERT
            } else if (code == MOVEMENT_ALERT.code) {
                MOVEMENT_ALERT
            } else if (code == NO_MOVEMENT.code) {
                NO_MOVEMENT
            } else if (code == NO_PRESSURE.code) {
                NO_PRESSURE
            } else if (code == NO_MOVEMENT_AND_NO_PRESSURE.code) {
                NO_MOVEMENT_AND_NO_PRESSURE
            } else if (code == COMPLETE.code) {
                COMPLETE
            } else if (code == BATTERY_TOO_LOW.code) {
                BATTERY_TOO_LOW
            } else if (code == ERROR_UNKNOWN.code) {
                ERROR_UNKNOWN
            } else {
                // Any byte outside 0x00–0x0B ends up here, such as 0x0C, or a byte with bit
                // pattern 0xFF, which Kotlin's signed Byte holds as -1.
                throw IllegalArgumentException("Not valid TreatmentState code")
            }
        }
    }
}
