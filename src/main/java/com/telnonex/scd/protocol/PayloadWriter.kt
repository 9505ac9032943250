/*
 * Builds a binary payload by appending values in call order to an in-memory byte stream and
 * logging each piece as hex. Multi-byte numbers and UUIDs are written most significant byte first.
 * Strings are written as a one-byte length followed by their bytes. getBytes returns everything
 * written so far.
 */
package com.telnonex.scd.protocol

import com.telnonex.Logger
import com.telnonex.utils.Utils
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

class PayloadWriter(val buffer: ByteArrayOutputStream = ByteArrayOutputStream()) {
    @OptIn(ExperimentalUnsignedTypes::class)
    fun writeUInt(number: UInt) {
        val byteArray = ByteArray(4)
        // toInt keeps the 32-bit pattern, so 0xFFFFFFFFu becomes -1 and is written as FF FF FF FF.
        ByteBuffer.wrap(byteArray).order(ByteOrder.BIG_ENDIAN).putInt(number.toInt())
        buffer.write(byteArray)
        Logger.info(Utils.bytesToPrettyHex(byteArray))
    }

    @OptIn(ExperimentalUnsignedTypes::class)
    fun writeShort(number: UShort) {
        val byteArray = ByteArray(2)
        ByteBuffer.wrap(byteArray).order(ByteOrder.BIG_ENDIAN).putShort(number.toShort())
        buffer.write(byteArray)
        Logger.info(Utils.bytesToPrettyHex(byteArray))
    }

    fun writeString(string: String) {
        // toByteArray encodes as UTF-8, so the length prefix counts encoded bytes, not characters:
        // "é" gives a prefix of 2.
        val byteArr = string.toByteArray()
        Logger.info("String length")
        // The length byte is written before the string bytes; a reader must take this one byte
        // first to know how many bytes follow.
        writeByte(byteArr.size.toByte())
        buffer.write(byteArr)
        Logger.info(Utils.bytesToPrettyHex(byteArr))
    }

    fun writeByte(b: Byte) {
        val byteArray = ByteArray(1)
        byteArray[0] = b
        buffer.write(byteArray)
        Logger.info(Utils.bytesToPrettyHex(byteArray))
    }

    @OptIn(ExperimentalUnsignedTypes::class)
    fun writeByte(b: UByte) {
        writeByte(b.toByte())
    }

    fun writeBytes(byteArray: ByteArray) {
        buffer.write(byteArray)
        Logger.info(Utils.bytesToPrettyHex(byteArray))
    }

    fun writeUUID(uuid: UUID) {
        val byteArray = ByteArray(16)
        // A freshly wrapped ByteBuffer is big-endian, so the 16 bytes are the most significant
        // half followed by the least significant half.
        val byteBuffer = ByteBuffer.wrap(byteArray)
        byteBuffer.putLong(uuid.mostSignificantBits)
        byteBuffer.putLong(uuid.leastSignificantBits)
        buffer.write(byteArray)
        Logger.info(Utils.bytesToPrettyHex(byteArray))
    }

    fun getBytes(): ByteArray {
        // Returns a copy, so later writes do not change an array already handed out.
        return buffer.toByteArray()
    }

}
