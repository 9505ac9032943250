/*
 * Sends a file's bytes to a device as a start-transfer command followed by numbered data chunks.
 * transferFile turns auto TLF off and reports 0% progress. startTransfer then sends the file name,
 * length and version, and takes a file token from the reply. sendNextPart sends one chunk per
 * reply and moves offset forward only after the device accepts that chunk. It then starts the next
 * chunk from inside the success callback until no bytes remain. The success and error paths turn
 * auto TLF back on and report through FileUploadCallbacks. offset, fileToken and lastPercent
 * change across callbacks, so an instance is meant for one transfer.
 */
package com.telnonex.scd

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.telnonex.CommandSendCallbacks
import com.telnonex.Logger
import com.telnonex.RuntimeConfig
import com.telnonex.react.CommandMap
import com.telnonex.scd.protocol.OutgoingPacket
import java.io.IOException
import kotlin.math.floor
import kotlin.math.min

class FileUploader(
    val reactAppContext: Context,
    val deviceId: String,
    val targetDevice: EngineDevice,
    val dataArray: ByteArray,
    val fileURI: String,
    val fileVersion: Int,
    val maxFilePartSize: Int
) {
    /**
     * Holds the token from the start reply and stays null until that reply succeeds. sendNextPart
     * throws NoFileToken while it is null.
     */
    private var fileToken: Byte? = null
    /**
     * Counts the bytes the device has confirmed, which is also the start index of the next chunk
     * and the offset sent with it.
     */
    private var offset: Int = 0
    /**
     * Holds the last whole percent reported. Starting at -1 lets the first call at offset 0 report
     * 0%, since floor(0) = 0 > -1.
     */
    private var lastPercent: Int = -1

    /**
     * Is false from the start for an empty dataArray, so the start reply alone then completes the
     * upload.
     */
    private val hasMoreParts: Boolean
        get() = offset < dataArray.size

    fun transferFile(functionCallBack: FileUploadCallbacks) {
Logger.trace("fileUploader:: transferFile()")

        try {
            // Disable TLF during file upload
            Logger.debug("[TLF] Disable TLF during file upload, previously disabled: ${RuntimeConfig.getOption("noAutoTLF")}")
            // Cancels log flushing on the device before auto TLF is switched off, with file
            // transfer as the reason.
            targetDevice.clearLogFlushMode(EngineDevice.LogFlushCancellationReason.FileTransferInProgress)
            disableAutoTLF(functionCallBack)
            // Reports the initial 0% before any data is sent.
            notifyProgress(functionCallBack)
            startTransfer(functionCallBack)
            // Returning here only means the start command was issued; success, progress and errors
            // arrive later through functionCallBack from the send callbacks.
            return
        } catch (e: Exception) {
            Logger.critical("Error transferring file: ${e.message}")
            // Turns auto TLF back on so that a failure while starting does not leave the global
            // option disabled.
            enableAutoTLF(functionCallBack)
            functionCallBack.onError(
                EngineError.FILE_UPLOADER_ERROR,
                "Encountered error running transferFile on $fileURI: ${e.stackTraceToString()}"
            )
        }
    }

    private fun createStartFileTransferCommandMap(fileName: String): CommandMap {
        val infoMap = WritableNativeMap()
        val payloadMap = WritableNativeMap()

        // The pair packetTypeId 0 and packetNameId 32 selects the start-transfer packet; the chunk
        // packet uses 33 instead.
        infoMap.putInt("packetTypeId", 0)
        infoMap.putInt("packetNameId", 32)

        // Declares the file as AUDIO_PCM whatever bytes it holds.
        payloadMap.putInt("fileType", FileType.AUDIO_PCM.rawValue.toInt())
        payloadMap.putInt("fileLength", dataArray.size)
        payloadMap.putString("fileName", fileName)
        payloadMap.putInt("fileVersion", fileVersion)

        infoMap.putMap("payload", payloadMap)

        return CommandMap(infoMap)
    }

    private fun startTransfer(functionCallBack: FileUploadCallbacks) {
Logger.trace("fileUploader::startTransfer()")

        // Uses the last URI path segment as a fallback name, for example a/b/c.pcm becomes c.pcm.
        var fileName = fileURI.substringAfterLast('/')

        val cursor = reactAppContext.contentResolver.query(
            Uri.parse(fileURI),
            null,
            null,
            null,
            null
        )

        // Prefer the display name reported by the content provider
        cursor.use { c ->
            if (c?.moveToFirst() == true) {
                // Replaces the fallback with the provider's display name, also cut after the last
                // '/', when the query returns a row.
                val nameIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val displayName = c.getString(nameIndex)
                fileName = displayName.substringAfterLast('/')
            }
        }
        val command = OutgoingPacket.parseCommand(createStartFileTransferCommandMap(fileName))
        targetDevice.sendCommand(command, SEND_FILE_TRANSFER_TIMEOUT_MS, object : CommandSendCallbacks() {
            override fun onSuccess(response: Map<String, Any>) {
                @Suppress("UNCHECKED_CAST")
                val payloadMap = response["payload"] as Map<String, Any>
                // Reads the result as an unsigned byte. A value that matches no FileActionResult
                // gives null and is handled like success.
                val fileActionResultUByte = (payloadMap["fileActionResult"] as Int).toUByte()
                val result = FileActionResult.entries.firstOrNull { it.rawValue == fileActionResultUByte }

                // If result exists and is an error, exit the transfer and return the error
                if (result != null && result != FileActionResult.SUCCESS) {
                    Logger.debug("Start file transfer failed. Error: $result")
                    val fileUploaderError = FileUploaderError.FileAction(result)
                    enableAutoTLF(functionCallBack)

                    functionCallBack.onError(fileUploaderError.toString(), result.description())
                    return
                }

                // Stores the device's token so that every later chunk packet can refer to this
                // transfer.
                fileToken = payloadMap["fileHandleToken"] as Byte
                Logger.debug("File transfer token: $fileToken")

                // send file data
                if (hasMoreParts) {
                    // Builds the first chunk from offset 0. For a 500-byte file with parts of 229,
                    // endIdx is 229.
                    val endIdx = min(offset + maxFilePartSize, dataArray.size)
                    val segment = dataArray.copyOfRange(offset, endIdx)
                    sendNextPart(segment, functionCallBack)
                } else {
                    // An empty file has no data to send, so the upload finishes right after the
                    // start reply.
                    enableAutoTLF(functionCallBack)
                    functionCallBack.onSuccess()
                }
            }

            override fun onError(error: ErrorPair) {
                Logger.critical("Start file transfer failed.")
                enableAutoTLF(functionCallBack)

                functionCallBack.onError(error.clazz, error.message)
            }
        })
    }

    private fun createContinueFileTransferCommandMap(part: ByteArray): CommandMap {
Logger.trace("fileUploader::createContinueFileTransferCommandMap")

        val infoMap = WritableNativeMap()
        val payloadMap = WritableNativeMap()
        val listMap = WritableNativeArray()

        infoMap.putInt("packetTypeId", 0)
        infoMap.putInt("packetNameId", 33)

        // Sends the signed token as an unsigned value, so a byte of -1 becomes 255. A null token
        // sends 0, although sendNextPart refuses to run without one.
        payloadMap.putInt("fileToken", fileToken?.toUByte()?.toInt() ?: 0)
        // This is the offset before the chunk; it moves forward only after the device confirms the
        // chunk.
        payloadMap.putInt("offset", offset)
        payloadMap.putInt("length", part.size)
        // The data is not a String so we have to map it
        part.forEach { listMap.pushInt(it.toInt()) }
        payloadMap.putArray("fileData", listMap)

        infoMap.putMap("payload", payloadMap)

        return CommandMap(infoMap)
    }

    @Throws(FileUploaderError::class)
    private fun sendNextPart(part: ByteArray, functionCallBack: FileUploadCallbacks) {
Logger.trace("fileUploader::sendNextPart")

        if (fileToken == null) throw FileUploaderError.NoFileToken

        val command = OutgoingPacket.parseCommand(createContinueFileTransferCommandMap(part))
        Logger.debug("fileUploader::sendNextPart command $command")
        targetDevice.sendCommand(command, SEND_FILE_TRANSFER_TIMEOUT_MS, object : CommandSendCallbacks() {
            override fun onSuccess(response: Map<String, Any>) {
                @Suppress("UNCHECKED_CAST")
                val payloadMap = response["payload"] as Map<String, Any>
Logger.debug("fileUploader::sendNextPart payloadMap $payloadMap")
                val fileActionResultUByte = (payloadMap["fileActionResult"] as Int).toUByte()
                val result = FileActionResult.entries.firstOrNull { it.rawValue == fileActionResultUByte }

                // If result exists and is an error, exit the transfer and return the error
                if (result != null && result != FileActionResult.SUCCESS) {
                    Logger.debug("Sending next part result failed. Error: $result")
                    val fileUploaderError = FileUploaderError.FileAction(result)
                    enableAutoTLF(functionCallBack)

                    functionCallBack.onError(fileUploaderError.toString(), result.description())
                    return
                }

                // Moves offset forward only after the device confirms the chunk. For 500 bytes the
                // chunks start at 0, 229 and 458, and the last one carries 42 bytes.
                offset += part.size
                notifyProgress(functionCallBack)

                // Each success starts the next chunk from inside the callback, so the chunks go
                // out one at a time, each after the previous one is accepted.
                if (hasMoreParts) {
                    val endIndex = min(offset + maxFilePartSize, dataArray.size)
                    val segment = dataArray.copyOfRange(offset, endIndex)
                    sendNextPart(segment, functionCallBack)
                } else {
                    enableAutoTLF(functionCallBack)
                    functionCallBack.onSuccess()
                }
            }

            override fun onError(error: ErrorPair) {
                Logger.critical("File transfer failed.")
                enableAutoTLF(functionCallBack)

                functionCallBack.onError(error.clazz, error.message)
            }
        })
    }

    /**
     * After each successful chunk, fire a progress callback.
     * Only sends a new progress callback if the percent is greater than the previous one
     */
    private fun notifyProgress(functionCallBack: FileUploadCallbacks) {
        // For example, after 229 of 500 bytes the value is 45.8.
        val percent = offset.toDouble() / dataArray.size * 100
        // Skips the callback unless the whole percent is above lastPercent, so the same whole
        // value is never reported twice in a row.
        if (floor(percent).toInt() <= lastPercent) return

        val formatted = "%.2f".format(percent)
        Logger.debug("Transfer Progress: ${formatted}% (${offset}/${dataArray.size})")

        val deviceName = targetDevice.systemDevice.device.name
        // toUInt truncates the fraction, so 45.8 is reported as 45.
        functionCallBack.onProgress(deviceName, targetDevice.emittedAddress, percent.toUInt())

        lastPercent++
    }

    private fun disableAutoTLF(functionCallBack: FileUploadCallbacks) {
        Logger.debug("[TLF] Disabling TLF before file upload...")
        // noAutoTLF is a process-wide RuntimeConfig option, not a setting of this uploader, so it
        // affects everything that reads it.
        RuntimeConfig.setOption("noAutoTLF", true)

        val deviceName = targetDevice.systemDevice.device.name
        functionCallBack.onAutoTLFStatusChanged(deviceName, targetDevice.emittedAddress, true)
    }

    private fun enableAutoTLF(functionCallBack: FileUploadCallbacks) {
        Logger.debug("[TLF] Enabling TLF after file upload...")
        // enableAutoTLF on upload complete
        RuntimeConfig.setOption("noAutoTLF", false)

        val deviceName = targetDevice.systemDevice.device.name
        functionCallBack.onAutoTLFStatusChanged(deviceName, targetDevice.emittedAddress, false)
    }

    companion object {
        private const val PACKET_HEADER_SIZE = 15
        /**
         * Gives each start and chunk command ten seconds.
         */
        private const val SEND_FILE_TRANSFER_TIMEOUT_MS = 10_000UL

        /**
         * Create new Uploader
         */
        @Throws(IOException::class, FileUploaderError::class)
        fun createFromFile(
            reactAppContext: Context,
            deviceId: String,
            targetDevice: EngineDevice,
            fileURI: String,
            fileVersion: Int
        ): FileUploader {
Logger.debug("fileUploader:: createFromFile() fileURI: $fileURI")

            // This placeholder array is replaced by the full file contents, or the method throws
            // first.
            var dataArray: ByteArray = ByteArray(10)
            (reactAppContext.contentResolver.openInputStream( Uri.parse(fileURI))
                ?: throw IOException("Unable to open input stream for $fileURI")).use { inputStream ->
                dataArray = inputStream.readBytes()

                Logger.debug("fileUploader:: createFromFile() dataArray: $dataArray")
            }

            // Sets each data chunk to at most 229 bytes. The whole file is already in memory at
            // this point.
            return FileUploader(
                reactAppContext,
                deviceId,
                targetDevice,
                dataArray,
                fileURI,
                fileVersion,
                maxFilePartSize = 229
            )
        }
    }
}
