/*
 * Names file kinds by raw byte, and unrecognised bytes map to UNKNOWN.
 */
package com.telnonex.scd

enum class FileType(
    val rawValue: Byte
) {
    UNKNOWN(0),
    AUDIO_PCM(1);

    companion object {
        fun fromRawValue(rawValue: Byte) = entries.find { it.rawValue == rawValue } ?: UNKNOWN
    }
}
