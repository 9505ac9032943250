package com.telnonex.scd.protocol

/**
 * ODM_VolumeActionResult enum values.
 *
 * Valid values: 0x00–0x02. All others are reserved.
 */
enum class VolumeActionResult(val code: Byte) {
    /** The volume action completed successfully. */
    SUCCESS(0x00),
    /** The volume action request was for an invalid volume. */
    INVALID_VOLUME(0x01),
    /** The volume has not been set. */
    VOLUME_NOT_SET(0x02);

    companion object {
        /**
         * Parse a [VolumeActionResult] from a numeric [code],
         * throwing [IllegalArgumentException] for unrecognised values.
         */
        fun fromCode(code: Byte): VolumeActionResult {
            // Failure raises IllegalArgumentException, not the EngineException that TypesValidator
            // throws, so a handler for the latter will not catch it. Codes outside 0x00–0x02,
            // including negative bytes, throw.
            return if (code == SUCCESS.code) {
                SUCCESS
            } else if (code == INVALID_VOLUME.code) {
                INVALID_VOLUME
            } else if (code == VOLUME_NOT_SET.code) {
                VOLUME_NOT_SET
            } else {
                throw IllegalArgumentException("Not valid VolumeActionResult code")
            }
        }
    }
}
