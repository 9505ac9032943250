/*
 * Maps the name-id byte of asynchronous log event packets to enum constants and readable labels.
 * IncomingPacket.create uses isValid as one of four alternatives when accepting a name id, and
 * descriptionFromCode when logging event packets.
 */
package com.telnonex.scd.protocol

enum class LogEventPacketNameId(val code: Byte) {
    DEVICE_HISTORY_LOG_EVENT(0x00),
    TCS_HEADS_LOG_EVENT(0x01),
    HISTORICAL_TREATMENT_EVENT(0x02),
    HISTORICAL_CHARGE_EVENT(0x03),
    QUALITY_LOG_EVENT(0x04),
    DEVICE_QUALITY_DIAGNOSTIC_EVENT(0x10),
    HISTORICAL_TREATMENT_SUMMARY_EVENT(0x12);


    companion object {
        /**
         * The codes are not contiguous, so 0x05 through 0x0F and 0x11 are rejected; a new constant
         * must also be added here and in both when expressions.
         */
        fun isValid (code: Byte) =
            code == DEVICE_HISTORY_LOG_EVENT.code ||
                code == TCS_HEADS_LOG_EVENT.code ||
                code == HISTORICAL_TREATMENT_EVENT.code ||
                code == HISTORICAL_CHARGE_EVENT.code ||
                code == QUALITY_LOG_EVENT.code ||
                code == DEVICE_QUALITY_DIAGNOSTIC_EVENT.code ||
                code == HISTORICAL_TREATMENT_SUMMARY_EVENT.code

        /**
         * An unknown code throws IllegalArgumentException rather than EngineException, which
         * leaves isValid as the non-throwing check.
         */
        fun fromCode(code: Byte): LogEventPacketNameId {
            return when (code) {
                DEVICE_HISTORY_LOG_EVENT.code -> DEVICE_HISTORY_LOG_EVENT
                TCS_HEADS_LOG_EVENT.code -> TCS_HEADS_LOG_EVENT
                HISTORICAL_TREATMENT_EVENT.code -> HISTORICAL_TREATMENT_EVENT
                HISTORICAL_CHARGE_EVENT.code -> HISTORICAL_CHARGE_EVENT
                QUALITY_LOG_EVENT.code -> QUALITY_LOG_EVENT
                DEVICE_QUALITY_DIAGNOSTIC_EVENT.code -> DEVICE_QUALITY_DIAGNOSTIC_EVENT
                HISTORICAL_TREATMENT_SUMMARY_EVENT.code -> HISTORICAL_TREATMENT_SUMMARY_EVENT
                else -> throw IllegalArgumentException("Not valid command EventPacketTypeId code")
            }
        }

        /**
         * This never throws: an unknown code yields a string with the signed byte value, so a raw
         * 0xFF prints as -1.
         */
        fun descriptionFromCode(code: Byte): String {
            return when (code) {
                DEVICE_HISTORY_LOG_EVENT.code -> "Device History Log Event (DHLE)"
                TCS_HEADS_LOG_EVENT.code -> "TCS Heads Log Event (TCSLE)"
                HISTORICAL_TREATMENT_EVENT.code -> "Historical Treatment Log Event (HTLE)"
                HISTORICAL_CHARGE_EVENT.code -> "Historical Charge Log Event (HCLE)"
                QUALITY_LOG_EVENT.code -> "Quality Log Event (QLE)"
                DEVICE_QUALITY_DIAGNOSTIC_EVENT.code -> "Device Quality Diagnostic Event (DQDE) (BIBD only)"
                HISTORICAL_TREATMENT_SUMMARY_EVENT.code -> "Historical Treatment Summary Event (HTSE) (BIBD only)"
                else -> "Unknown code $code"
            }
        }
    }
}
