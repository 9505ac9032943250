/*
 * Maps the one-byte name id of a control packet to a named command with a display label. fromCode
 * converts a byte and throws on unknown ones, and isValid lets a caller check the same set of
 * codes beforehand.
 */
package com.telnonex.scd.protocol

/**
 * string is a readable label. For every entry except START_BIBD_TREATMENT it equals the constant's
 * name.
 */
enum class ControlPacketNameId(val code: Byte, val string: String) {
    START_TREATMENT_SLOT(0x00, "START_TREATMENT_SLOT"),
    START_DEFINED_TREATMENT(0x01, "START_DEFINED_TREATMENT"),
    PAUSE_RESUME_TREATMENT(0x02, "PAUSE_RESUME_TREATMENT"),
    STOP_TREATMENT(0x03, "STOP_TREATMENT"),

    TOGGLE_REALTIME_DEVICE_ALERT(0x04, "TOGGLE_REALTIME_DEVICE_ALERT"),

    SOFT_RESET_DEVICE(0x05, "SOFT_RESET_DEVICE"),
    HARD_RESET_DEVICE(0x06, "HARD_RESET_DEVICE"),

    TRIGGER_REALTIME_DEVICE_ALERT(0x07, "TRIGGER_REALTIME_DEVICE_ALERT"),

    SELECT_HARDWARE_TREATMENT_SLOT(0x08, "SELECT_HARDWARE_TREATMENT_SLOT"),

    /**
     * Codes jump from 0x08 to 0x11, so 0x09 through 0x10 are unassigned and rejected by both
     * isValid and fromCode.
     */
    START_BIBD_TREATMENT(0x11, "Treatment Start Detail Event (BTSDE)"),
    ERASE_ALL_BUT_AUDIO(0x12, "ERASE_ALL_BUT_AUDIO"),
    ERASE_AND_FORMAT(0x13, "ERASE_AND_FORMAT"),

    PLAY_SOUND(0x14, "PLAY_SOUND"),
    STOP_SOUND(0x15, "STOP_SOUND");

    companion object {

        /**
         * Lookup compares against each entry's code, so a byte absent from the enum, such as 0x09,
         * raises IllegalArgumentException.
         */
        fun fromCode(code: Byte): ControlPacketNameId {
            return when (code) {
                START_TREATMENT_SLOT.code -> START_TREATMENT_SLOT
                START_DEFINED_TREATMENT.code -> START_DEFINED_TREATMENT
                PAUSE_RESUME_TREATMENT.code -> PAUSE_RESUME_TREATMENT
                STOP_TREATMENT.code -> STOP_TREATMENT
                TOGGLE_REALTIME_DEVICE_ALERT.code -> TOGGLE_REALTIME_DEVICE_ALERT
                SOFT_RESET_DEVICE.code -> SOFT_RESET_DEVICE
                HARD_RESET_DEVICE.code -> HARD_RESET_DEVICE
                TRIGGER_REALTIME_DEVICE_ALERT.code -> TRIGGER_REALTIME_DEVICE_ALERT
                SELECT_HARDWARE_TREATMENT_SLOT.code -> SELECT_HARDWARE_TREATMENT_SLOT

                START_BIBD_TREATMENT.code -> START_BIBD_TREATMENT
                ERASE_ALL_BUT_AUDIO.code -> ERASE_ALL_BUT_AUDIO
                ERASE_AND_FORMAT.code -> ERASE_AND_FORMAT
                PLAY_SOUND.code -> PLAY_SOUND
                STOP_SOUND.code -> STOP_SOUND

                else -> throw IllegalArgumentException("Not valid ControlPacketTypeId code")
            }
        }

        /**
         * Must list the same codes as fromCode. Any entry added to the enum needs a clause here
         * too, or valid bytes are reported as invalid.
         */
        fun isValid(code: Byte): Boolean {
            return code == START_TREATMENT_SLOT.code
                    || code == START_DEFINED_TREATMENT.code
                    || code == PAUSE_RESUME_TREATMENT.code
                    || code == STOP_TREATMENT.code
                    || code == TOGGLE_REALTIME_DEVICE_ALERT.code
                    || code == SOFT_RESET_DEVICE.code
                    || code == HARD_RESET_DEVICE.code
                    || code == TRIGGER_REALTIME_DEVICE_ALERT.code
                    || code == SELECT_HARDWARE_TREATMENT_SLOT.code
                    || code == START_BIBD_TREATMENT.code
                    || code == ERASE_ALL_BUT_AUDIO.code
                    || code == PLAY_SOUND.code
                    || code == STOP_SOUND.code
                    || code == ERASE_AND_FORMAT.code
        }
    }
}
