package com.telnonex.utils

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/**
 * Reads big-endian fields one after another from a span. Each read checks that enough bytes are
 * left, then moves the index past the field.
 */
open class ByteSpanReader(private val byteSpan: ByteSpan) {
    private var currentIndex: UInt = 0u

    fun getByteSpan(): ByteSpan = byteSpan

    fun getCurrentIndex(): UInt = currentIndex

    fun setCurrentIndex(index: UInt) {
        currentIndex = index
    }

    fun hasEnoughBytes(count: UInt): Boolean = currentIndex.toLong() + count.toLong() <= byteSpan.length.toLong()

    fun checkIfHasEnoughBytes(count: UInt) {
        if (!hasEnoughBytes(count)) {
            throw IndexOutOfBoundsException(
                "Payload too short: $count bytes needed at $currentIndex, ${byteSpan.length} in payload"
            )
        }
    }

    private fun take(count: UInt): ByteBuffer {
        checkIfHasEnoughBytes(count)
        val bytes = byteSpan.copyRange(currentIndex, count)
        currentIndex += count
        return ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
    }

    fun readByte(): Byte = take(1u).get()

    fun readUByte(): UByte = readByte().toUByte()

    fun readInt16(): Short = take(2u).short

    fun readUInt16(): UShort = readInt16().toUShort()

    fun readUInt32(): UInt = take(4u).int.toUInt()

    /**
     * Fields added in later firmware: a payload that ends before them reads as 0.
     */
    fun readUInt16Or0(): UShort = if (hasEnoughBytes(2u)) readUInt16() else 0u

    fun readUInt32Or0(): UInt = if (hasEnoughBytes(4u)) readUInt32() else 0u

    fun readByteArray(count: UInt): ByteArray {
        checkIfHasEnoughBytes(count)
        val bytes = byteSpan.copyRange(currentIndex, count)
        currentIndex += count
        return bytes
    }

    /**
     * Most significant half first.
     */
    fun read128UUID(): UUID {
        val buffer = take(16u)
        return UUID(buffer.long, buffer.long)
    }

    /**
     * Always takes [size] bytes; the text ends at the first zero byte.
     */
    fun readFixedSizedString(size: UInt): String {
        val bytes = readByteArray(size)
        val end = bytes.indexOf(0).let { if (it < 0) bytes.size else it }
        return String(bytes, 0, end, Charsets.UTF_8)
    }
}
