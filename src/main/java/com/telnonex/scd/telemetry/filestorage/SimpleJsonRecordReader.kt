package com.telnonex.scd.telemetry.filestorage

import com.telnonex.scd.EngineError
import com.telnonex.scd.EngineException
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.InputStream
import org.json.JSONObject

/**
 * Simple reader for JSONObject-s serialized to a file, and separated with comma.
 */
internal class SimpleJsonRecordReader(private val inputStream: InputStream) : Closeable {

    fun readRecord(): JSONObject? {
        val recordOutputStream = ByteArrayOutputStream(128)
        readRecordOrCount(recordOutputStream)

        // If nothing has been read, end of stream was encountered. Gracefully return.
        if (recordOutputStream.size() == 0) return null

        // Parse it as string JSON object.
        val recordBytes = recordOutputStream.toByteArray()
        // Multi-byte UTF-8 sequences never contain the ASCII quote, brace or backslash bytes, so
        // matching on bytes is enough. Decoding uses the platform default charset.
        val recordString = String(recordBytes)
        return JSONObject(recordString)
    }

    /**
     * Counts the record including the whitespace characters before it.
     * Includes comma that delimits records in the file.
     */
    fun countRecordBytes(): UInt = readRecordOrCount(null)

    /**
     * Reads chars at the current position of [inputStream], writing them to [recordOutputStream]
     * if given, until it encounters the '}' char closing the JSON object and the ',' after it.
     * Requires the input data to start with '{' character after optional whitespace.
     * Returns the number of bytes read, or 0 at the end of stream.
     *
     * This method does not backtrack [inputStream]. After its call
     * [inputStream]'s offset points directly after the ',' character.
     */
    private fun readRecordOrCount(recordOutputStream: ByteArrayOutputStream? = null): UInt {
        // This starts at 1 because the opening '{' is consumed before the loop below.
        var matchedCurlyBraces = 1

        var insideString = false

        // Number of consecutive backslashes read right before the current char.
        var escapeCounter = 0

        var charCount = 0u

        // Start reading from char.
        var readCharValue = inputStream.read()
        // An empty stream, or a stream positioned after the last record, returns 0. That tells a
        // clean end apart from a parse error.
        if (readCharValue == -1) return 0u // End of stream encountered. Gracefully return.

        // The count is in bytes, not characters, and includes leading whitespace. For example, "
        // {}," counts 5.
        charCount++
        var readChar = readCharValue.toChar()

        // Skip leading whitespace characters.
        while (readChar.isWhitespace()) {
            // At end of stream, (-1).toChar() is not whitespace, so the loop stops and the -1
            // check below throws.
            readCharValue = inputStream.read()
            charCount++
            readChar = readCharValue.toChar()
        }

        if (readCharValue == -1) {
            throw EngineException(EngineError.TELEMETRY_FILE_PARSE_ERROR, "Unexpected end of stream at its beginning.")
        } else if (readCharValue == JSON_START) {
            recordOutputStream?.write(readCharValue)
        } else {
            // Error: unexpected char.
            throw EngineException(EngineError.TELEMETRY_FILE_PARSE_ERROR, "Unexpected beginning of the stream. Character: '$readChar'.")
        }

        do {
            readCharValue = inputStream.read()
            if (readCharValue == -1) {
                // EOF reached before JSON object closing
                throw EngineException(EngineError.TELEMETRY_FILE_PARSE_ERROR, "Unexpected end of stream.")
            }
            when {
                // Quote char - check whether it is escaped or starts/ends a string
                readCharValue == STRING_START_END && escapeCounter % 2 == 0 -> {
                    if (!insideString) {
                        // Toggle string reading - jump into a string. Ignore what's there.
                        insideString = true
                    } else {
                        // Toggle string reading - get out of string. Continue reading json object keys-values.
                        insideString = false
                    }
                }
                // Reading string? Continue reading.
                insideString -> {
                }
                // Not a string: reading an opening of curly-braces
                readCharValue == JSON_START -> matchedCurlyBraces++
                // Not a string: reading a close of curly-braces
                readCharValue == JSON_END -> matchedCurlyBraces--
            }
            charCount++
            recordOutputStream?.write(readCharValue)
            // Any byte other than a backslash resets the run of backslashes.
            escapeCounter = if (readCharValue == STRING_ESCAPE) escapeCounter + 1 else 0
        } while (matchedCurlyBraces != 0)

        // The comma must come immediately after the closing '}'. Whitespace there is rejected.
        val recordEndReadResult = inputStream.read()
        if (recordEndReadResult == FilePersistentStorage.RECORD_END.code) {
            // After each record an additional ',' character is present
            charCount++
        } else {
            throw EngineException(EngineError.TELEMETRY_FILE_PARSE_ERROR, "Unexpected character '${recordEndReadResult.toChar()}' instead of ','.")
        }

        return charCount
    }

    override fun close() {
        inputStream.close()
    }

    companion object {
        private const val STRING_START_END = '"'.code

        private const val STRING_ESCAPE = '\\'.code

        private const val JSON_START = '{'.code

        private const val JSON_END = '}'.code
    }
}
