/*
 * Maps the one-byte name id of a config packet to a named command. isValid and fromCode accept the
 * same set of codes, while isValidForProtocol adds rules per protocol version, so a caller can
 * check membership, then version, then convert.
 */
package com.telnonex.scd.protocol

enum class ConfigPacketNameId(val code: Byte) {
    /**
     * Negative literals are bytes with the high bit set: -128 is 0x80 and -127 is 0x81, which is
     * SET_CLOCK's 0x01 with that bit added. The same pairing holds for the treatment slot commands
     * (0x02 and -126) and the user id commands (0x06 and -122).
     */
    GET_DEVICE_INFO(-128),
    SET_CLOCK(0x01),
    GET_CLOCK(-127),
    SET_TREATMENT_SLOT(0x02),
    GET_TREATMENT_SLOT(-126),
    GET_BATTERY_LEVEL(-125),
    TOGGLE_TCS_HEAD_EXPIRATION_EVENTS(0x04),
    GET_TCS_HEAD_INFO(-123),
    SET_BRADETRO_USER_ID(0x06),
    GET_BRADETRO_USER_ID(-122),
    GET_WAKE_STATUS(-121),

    /**
     * File transfer commands occupy 0x20 to 0x25. Their declaration order differs from code order,
     * which is harmless because each code is unique and lookups compare values.
     */
    START_BIBD_FILE_TRANSFER(0x20),
    CONTINUE_BIBD_FILE_TRANSFER(0x21),
    GET_DIRECTORY_INFO(0x25),
    GET_FILE_INFO(0x24),
    DELETE_FILE(0x22),
    DELETE_UPLOADED_AUDIO_FILES(0x23),

    TRIGGER_LOG_FLUSH(-110),

    SET_AUDIO_VOLUME(0x26),
    GET_AUDIO_VOLUME(0x27);

    companion object {

        fun isValid(code: Byte): Boolean {
            return code == GET_DEVICE_INFO.code
                    || code == SET_CLOCK.code
                    || code == GET_CLOCK.code
                    || code == SET_TREATMENT_SLOT.code
                    || code == GET_TREATMENT_SLOT.code
                    || code == GET_BATTERY_LEVEL.code
                    || code == TOGGLE_TCS_HEAD_EXPIRATION_EVENTS.code
                    || code == GET_TCS_HEAD_INFO.code
                    || code == SET_BRADETRO_USER_ID.code
                    || code == GET_BRADETRO_USER_ID.code
                    || code == GET_WAKE_STATUS.code
                    || code == START_BIBD_FILE_TRANSFER.code
                    || code == CONTINUE_BIBD_FILE_TRANSFER.code
                    || code == GET_DIRECTORY_INFO.code
                    || code == GET_FILE_INFO.code
                    || code == DELETE_FILE.code
                    || code == DELETE_UPLOADED_AUDIO_FILES.code
                    || code == TRIGGER_LOG_FLUSH.code
                    || code == TRIGGER_LOG_FLUSH.code
                    || code == SET_AUDIO_VOLUME.code
                    || code == GET_AUDIO_VOLUME.code

        }

        /**
         * Only two commands depend on the version: SET_CLOCK is allowed only for protocol 1, and
         * TRIGGER_LOG_FLUSH for any protocol except 1, so SET_CLOCK with protocol 2 gives false.
         * Every other byte yields true, even one that isValid rejects, so this check does not
         * replace isValid.
         */
        fun isValidForProtocol(code: Byte, protocol: Int): Boolean {
            return when {
                code == SET_CLOCK.code -> when (protocol) {
                    1 -> true
                    else -> false
                }

                code == TRIGGER_LOG_FLUSH.code -> when (protocol) {
                    1 -> false
                    else -> true
                }

                else -> true
            }
        }

        /**
         * Throws IllegalArgumentException for any byte outside the declared codes.
         */
        fun fromCode(code: Byte): ConfigPacketNameId {
            return when (code) {
                GET_DEVICE_INFO.code -> GET_DEVICE_INFO
                SET_CLOCK.code -> SET_CLOCK
                GET_CLOCK.code -> GET_CLOCK
                SET_TREATMENT_SLOT.code -> SET_TREATMENT_SLOT
                GET_TREATMENT_SLOT.code -> GET_TREATMENT_SLOT
                GET_BATTERY_LEVEL.code -> GET_BATTERY_LEVEL
                TOGGLE_TCS_HEAD_EXPIRATION_EVENTS.code -> TOGGLE_TCS_HEAD_EXPIRATION_EVENTS
                GET_TCS_HEAD_INFO.code -> GET_TCS_HEAD_INFO
                SET_BRADETRO_USER_ID.code -> SET_BRADETRO_USER_ID
                GET_BRADETRO_USER_ID.code -> GET_BRADETRO_USER_ID
                GET_WAKE_STATUS.code -> GET_WAKE_STATUS
                TRIGGER_LOG_FLUSH.code -> TRIGGER_LOG_FLUSH

                START_BIBD_FILE_TRANSFER.code -> START_BIBD_FILE_TRANSFER
                GET_DIRECTORY_INFO.code -> GET_DIRECTORY_INFO
                GET_FILE_INFO.code -> GET_FILE_INFO
                DELETE_FILE.code -> DELETE_FILE
                DELETE_UPLOADED_AUDIO_FILES.code -> DELETE_UPLOADED_AUDIO_FILES
                CONTINUE_BIBD_FILE_TRANSFER.code -> CONTINUE_BIBD_FILE_TRANSFER
                SET_AUDIO_VOLUME.code -> SET_AUDIO_VOLUME
                GET_AUDIO_VOLUME.code -> GET_AUDIO_VOLUME


                else -> throw IllegalArgumentException("Not valid ConfigPacketNameId code")
            }
        }
    }
}
