/*
 * Reads typed values from a byte span through ByteSpanReader: length-prefixed UTF-8 strings, and
 * DateTime2 values made of two unsigned 32-bit fields.
 */
package com.telnonex.scd.protocol

import com.telnonex.Logger
import com.telnonex.scd.protocol.types.DateTime2
import com.telnonex.utils.ByteSpan
import com.telnonex.utils.ByteSpanReader
import com.telnonex.utils.Utils

class PayloadReader(
    byteSpan: ByteSpan
) : ByteSpanReader(byteSpan) {

    /**
     * The one-byte length prefix limits a string to 255 bytes. The length is checked before
     * copying, and the index moves past the string only after it is decoded; bytes 03 61 62 63
     * give "abc".
     */
    fun readString(): String {
        val length = readUByte()
        Logger.info("String length ${length.toUInt()}")
        checkIfHasEnoughBytes(length.toUInt())

        val rawString = getByteSpan().copyRange(getCurrentIndex(), length.toUInt())
        Logger.info("${Utils.bytesToPrettyHex(rawString)}")

        val result = rawString.toString(Charsets.UTF_8)
        setCurrentIndex(getCurrentIndex() + length.toUInt())

        return result
    }

    fun readDateTime2(): DateTime2 {
        // Both fields are checked at once, so with fewer than eight bytes left nothing is read.
        checkIfHasEnoughBytes(8u)
        val days = readUInt32()
        val milliseconds = readUInt32()

        return DateTime2(days, milliseconds)
    }
}
