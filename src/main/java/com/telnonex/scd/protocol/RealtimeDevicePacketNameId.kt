/*
 * Names each one-byte realtime device event code and gives it a readable description. The
 * companion object turns raw bytes into enum constants in three ways. isValid answers yes or no.
 * fromCode returns the matching constant or throws. descriptionFromCode always returns text, even
 * for codes it does not know. All three compare the byte with every constant's code, so a new
 * constant must be added to each of them.
 */
package com.telnonex.scd.protocol

enum class RealtimeDevicePacketNameId(val code: Byte, val string: String) {
    DEVICE_WAKE_STATUS(0x00.toByte(), "Device Wake Status Event (DWSE)"), TREATMENT_START_DETAIL(
        0x01.toByte(),
        "Treatment Start Detail Event (TSDE)"
    ),
    TREATMENT_STATUS(0x02.toByte(), "Treatment Status Event (TSE)"), TCS_HEAD_ATTACHED(
        0x03.toByte(),
        "TCS Head Attached Event (TCSHE)"
    ),
    /**
     * The codes are not contiguous: 0x05 to 0x10 and 0x14 have no constant.
     */
    TCS_HEAD_EXPIRATION(0x04.toByte(), "TCH Head Expiration Event (TCSEE)"), BIBD_TREATMENT_START(
        0x11.toByte(),
        "Treatment Start Detail Event (BTSDE) (BIBD only)"
    ),
    BIBD_STATUS_EVENT(0x12.toByte(), "Treatment Status Event (BTSE) (BIBD only)"), BIBD_LIVE_DATA_EVENT(
        0x13.toByte(),
        "Treatment Live Data Event (LDE) (BIBD only)"
    ),
    BIBD_TREATMENT_END_DETAIL_EVENT(0x15.toByte(), "Treatment End Detail Event (TEDE) (BIBD only)");

    companion object {
        /**
         * Returns true exactly for the nine codes that fromCode accepts. Checking this first lets
         * a caller avoid fromCode's exception.
         */
        fun isValid(code: Byte): Boolean {
            return code == DEVICE_WAKE_STATUS.code || code == TREATMENT_START_DETAIL.code
                    || code == TREATMENT_STATUS.code
                    || code == TCS_HEAD_ATTACHED.code
                    || code == TCS_HEAD_EXPIRATION.code
                    || code == BIBD_TREATMENT_START.code
                    || code == BIBD_STATUS_EVENT.code
                    || code == BIBD_LIVE_DATA_EVENT.code
                    || code == BIBD_TREATMENT_END_DETAIL_EVENT.code
        }

        /**
         * Any unlisted byte throws IllegalArgumentException; for example, 0x14 falls through to
         * the else branch.
         */
        fun fromCode(code: Byte): RealtimeDevicePacketNameId {
            return when (code) {
                DEVICE_WAKE_STATUS.code -> DEVICE_WAKE_STATUS
                TREATMENT_START_DETAIL.code -> TREATMENT_START_DETAIL
                TREATMENT_STATUS.code -> TREATMENT_STATUS
                TCS_HEAD_ATTACHED.code -> TCS_HEAD_ATTACHED
                TCS_HEAD_EXPIRATION.code -> TCS_HEAD_EXPIRATION
                BIBD_TREATMENT_START.code -> BIBD_TREATMENT_START
                BIBD_STATUS_EVENT.code -> BIBD_STATUS_EVENT
                BIBD_LIVE_DATA_EVENT.code -> BIBD_LIVE_DATA_EVENT
                BIBD_TREATMENT_END_DETAIL_EVENT.code -> BIBD_TREATMENT_END_DETAIL_EVENT
                else -> throw IllegalArgumentException("Not recognized RealtimeDeviceEventType type")
            }
        }

        /**
         * Never throws. An unknown code is printed as a signed decimal Byte, so 0x14 gives
         * "Unknown code 20" and 0x90 gives "Unknown code -112".
         */
        fun descriptionFromCode(code: Byte): String {
            return when (code) {
                DEVICE_WAKE_STATUS.code -> DEVICE_WAKE_STATUS.string
                TREATMENT_START_DETAIL.code -> TREATMENT_START_DETAIL.string

                TREATMENT_STATUS.code -> TREATMENT_STATUS.string

                TCS_HEAD_ATTACHED.code -> TCS_HEAD_ATTACHED.string

                TCS_HEAD_EXPIRATION.code -> TCS_HEAD_EXPIRATION.string

                BIBD_TREATMENT_START.code -> BIBD_TREATMENT_START.string
                BIBD_STATUS_EVENT.code -> BIBD_STATUS_EVENT.string
                BIBD_LIVE_DATA_EVENT.code -> BIBD_LIVE_DATA_EVENT.string
                BIBD_TREATMENT_END_DETAIL_EVENT.code -> BIBD_TREATMENT_END_DETAIL_EVENT.string
                else -> "Unknown code $code"
            }
        }
    }
}
