package com.telnonex.utils

/**
 * A view of [length] bytes of [bytes] starting at [offset]; indexes passed in are relative to the
 * view.
 */
class ByteSpan(
    private val bytes: ByteArray,
    private val offset: UInt,
    val length: UInt
) {
    init {
        if (offset.toLong() + length.toLong() > bytes.size) {
            throw IndexOutOfBoundsException("Span of $length bytes at $offset exceeds ${bytes.size} bytes")
        }
    }

    operator fun get(index: UInt): Byte {
        if (index >= length) throw IndexOutOfBoundsException("Index $index outside span of $length bytes")
        return bytes[(offset + index).toInt()]
    }

    fun copyRange(index: UInt, count: UInt): ByteArray {
        if (index.toLong() + count.toLong() > length.toLong()) {
            throw IndexOutOfBoundsException("Range of $count bytes at $index outside span of $length bytes")
        }
        val start = (offset + index).toInt()
        return bytes.copyOfRange(start, start + count.toInt())
    }
}
