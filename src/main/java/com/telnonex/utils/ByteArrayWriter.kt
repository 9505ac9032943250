package com.telnonex.utils

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Writes big-endian fields one after another into a fixed array.
 */
class ByteArrayWriter(bytes: ByteArray) {
    private val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)

    fun writeUInt(value: UInt) {
        buffer.putInt(value.toInt())
    }
}
