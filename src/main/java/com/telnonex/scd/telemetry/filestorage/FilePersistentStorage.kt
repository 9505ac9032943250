package com.telnonex.scd.telemetry.filestorage

import com.telnonex.Logger
import com.telnonex.scd.EngineError
import com.telnonex.scd.EngineException
import com.telnonex.scd.telemetry.PersistentStorage
import java.io.File
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock
import org.json.JSONObject

/**
 * A simple implementation of the [PersistentStorage] that holds [JSONObject] records in the file,
 * each followed by [RECORD_END].
 * It uses the read-write lock to guard the file access of its users.
 */
internal class FilePersistentStorage(private var file: File) : PersistentStorage {

    private val fileAccessLock = ReentrantReadWriteLock()

    override fun appendRecords(records: List<JSONObject>) {
        Logger.trace("FilePersistentStorage::appendRecords()")

        // Put all records together on one large string, each followed by RECORD_END character.
        val recordsContent = StringBuilder()
        for (record in records) {
            // Every record, including the last, is followed by RECORD_END. For example, two
            // records give {"a":1},{"b":2}, and the reader expects exactly this shape.
            recordsContent.append(record.toString()).append(RECORD_END)
        }

        // Ensure no readers or writers access the file.
        val (readLock, writeLock) = fileAccessLock.run { readLock() to writeLock() }
        // A ReentrantReadWriteLock cannot upgrade a read lock to a write lock, so asking for the
        // write lock while this thread holds read locks would deadlock. Those read holds are
        // released here and taken back afterwards. If this thread already holds the write lock, it
        // can re-enter it and its read holds stay as they are.
        val readersLockedCount = if (fileAccessLock.writeHoldCount == 0) fileAccessLock.readHoldCount else 0

        // Unlock all readers.
        repeat(readersLockedCount) { readLock.unlock() }

        // Lock exclusive, append.
        writeLock.withLock {
            try {
                file.appendText(recordsContent.toString())
                Logger.debug("MX: Write mixed data to ${file.name}")
            } finally {
                // Re-lock all the readers.
                repeat(readersLockedCount) { readLock.lock() }
                // Release the write lock.
            }
        }
    }

    override fun readRecords(count: UInt): List<JSONObject> {
        Logger.trace("FilePersistentStorage::readRecords()")

        // Either wait for all writers or start many readers.
        val readLock = fileAccessLock.readLock()
        readLock.withLock {
            val recordsBuffer = mutableListOf<JSONObject>()
            // Reading always starts at the beginning of the file, so this returns the oldest
            // records without removing them. deleteRecords removes them. A count of 0 gives an
            // empty list, and a malformed record throws.
            SimpleJsonRecordReader(file.inputStream()).use { reader ->
                for (index in 0u until count) {
                    val record = reader.readRecord() ?: break
                    recordsBuffer.add(record)
                    Logger.debug("MX: popped data $record")
                }
            }
            return recordsBuffer
        }
    }

    override fun deleteRecords(count: UInt) {
        Logger.trace("FilePersistentStorage::deleteRecords()")

        // Ignore count 0.
        if (count == 0u) {
            return
        }

        // Ensure no readers or writers access the file.
        val (readLock, writeLock) = fileAccessLock.run { readLock() to writeLock() }
        val readersLockedCount = if (fileAccessLock.writeHoldCount == 0) fileAccessLock.readHoldCount else 0

        // Unlock all readers.
        repeat(readersLockedCount) { readLock.unlock() }

        // Lock exclusive, delete.
        writeLock.withLock {
            try {
                // Count the bytes occupied by the records to delete.
                var bytesToDeleteCount = 0u
                SimpleJsonRecordReader(file.inputStream()).use { reader ->
                    for (index in 0u until count) {
                        val byteCount = reader.countRecordBytes()
                        // A return of 0 only means end of stream. Malformed data throws instead,
                        // so no rewrite happens and the finally block still takes back the read
                        // locks.
                        if (byteCount == 0u) {
                            // End of stream encountered.
                            break
                        } else {
                            // This includes leading whitespace and each trailing comma, so the
                            // kept bytes start right after the last deleted record.
                            bytesToDeleteCount += byteCount
                        }
                    }
                }

                // Rewrite file ignoring leading bytes from it.
                if (bytesToDeleteCount != 0u) {
                    rewriteFileOmittingLeadingBytes(bytesToDeleteCount)
                }
            } finally {
                // Re-lock all the readers.
                repeat(readersLockedCount) { readLock.lock() }
                // Release the write lock.
            }
        }
    }

    /**
     * Recreates the cache file leaving out first [leadingBytesCount] bytes from it.
     * Limitations: call to this method should be guarded with the write lock to ensure that any
     * concurrent reads or writes took place prior to, or after the file content rewrite,
     * but not in the midst of it.
     */
    private fun rewriteFileOmittingLeadingBytes(leadingBytesCount: UInt) {
        Logger.trace("FilePersistentStorage::rewriteFileOmittingLeadingBytes()")

        // Create a new temporary file to make the rename work.
        val newFile = File(file.absolutePath + "NEW_CACHE_FILE")
        newFile.createNewFile()

        file.inputStream().use {
            newFile.outputStream().use { fileOutputStream ->
                // Skip the leading bytes.
                var bytesToSkip = leadingBytesCount
                while (bytesToSkip > 0u) {
                    // Each byte skipped is one byte counted by SimpleJsonRecordReader, because
                    // both work on raw bytes.
                    it.read()
                    bytesToSkip--
                }

                // Copy all data from to-be-truncated stream to the new file stream.
                var readCharValue = it.read()
                while (readCharValue != -1) {
                    fileOutputStream.write(readCharValue)
                    readCharValue = it.read()
                }
            }
        }

        // File.renameTo can fail when the target exists on some platforms, so the old file is
        // deleted first.
        file.delete()
        if (!newFile.renameTo(file)) {
            throw EngineException(EngineError.TELEMETRY_FILE_RENAME_ERROR, "Error while renaming cache file, after trimming")
        }
    }

    companion object {
        const val RECORD_END = ','
    }
}
