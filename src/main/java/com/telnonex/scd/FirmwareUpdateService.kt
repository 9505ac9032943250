/*
 * Downloads device firmware from the cloud service, checks its MD5 and caches both the binary and
 * its metadata in process-wide maps keyed by lower-cased device id. checkIfFirmwareUpdateAvailable
 * asks whether an update exists and, if so, records the product device id on the Bluetooth
 * manager. getDeviceFirmwareFileUrl then fetches metadata, either for that product id or for DFU
 * recovery when the id is null, stores it and hands off to downloadFirmwareFile. Every outcome is
 * reported through the caller's callbacks rather than returned, and an invalid JWT is also
 * broadcast through eventsEmitter.onJWTInvalidated.
 */
package com.telnonex.scd

import com.telnonex.Logger
import com.telnonex.ResultCallbacks
import com.telnonex.ResultPayloadCallbacks
import com.telnonex.scd.protocol.types.DeviceInfo
import com.telnonex.scd.telemetry.TelemetryManager
import com.telnonex.utils.Utils

import java.security.MessageDigest
import java.util.Collections

import kotlin.UInt

class FirmwareUpdateService(
    private val eventsEmitter: EngineEventsEmitter,
    private val telemetryManager: TelemetryManager,
) {
    /**
     * The maps live in the companion, so all service instances share one cache; synchronizedMap
     * makes each single get, put or remove atomic, but not a read followed by a write.
     */
    companion object {
        // Keyed by the lower-cased device id
        private val firmwareBinaries: MutableMap<String, ByteArray> = Collections.synchronizedMap(mutableMapOf())
        private val firmwareMetaData: MutableMap<String, FirmwareMetaData> = Collections.synchronizedMap(mutableMapOf())

        fun addFirmwareBinary(deviceId: String, binary: ByteArray) {
            // Lower-casing makes "AA:BB" and "aa:bb" hit the same entry; a new binary replaces any
            // earlier one for that device.
            firmwareBinaries[deviceId.lowercase()] = binary
        }

        fun getFirmwareBinary(deviceId: String): ByteArray? {
            return firmwareBinaries[deviceId.lowercase()]
        }

        fun removeFirmwareBinary(deviceId: String) {
            firmwareBinaries.remove(deviceId.lowercase())
        }

        fun addFirmwareMetaData(deviceId: String, metaData: FirmwareMetaData) {
            firmwareMetaData[deviceId.lowercase()] = metaData
        }

        fun getFirmwareMetaData(deviceId: String): FirmwareMetaData? {
            return firmwareMetaData[deviceId.lowercase()]
        }

        fun getFirmwareVersion(deviceId: String): String? {
            // Returns null when no metadata is stored; otherwise, for example, major 2, minor 0
            // and rev 13 give "2.0.13".
            return getFirmwareMetaData(deviceId)?.let { metaData ->
                "${metaData.fwMajor}.${metaData.fwMinor}.${metaData.fwRev}"
            }
        }

        fun removeFirmwareMetaData(deviceId: String) {
            firmwareMetaData.remove(deviceId.lowercase())
        }
    }

    fun checkIfFirmwareUpdateAvailable(
        deviceManager: EngineBluetoothManager,
        deviceId: String,
        deviceInfo: DeviceInfo,
        callbacks: ResultPayloadCallbacks<Boolean>,
    ) {
        Logger.trace("FirmwareUpdateService::checkIfFirmwareUpdateAvailable()")
        // Without a token no request is sent at all and the caller gets JWT_TOKEN_NOT_SET straight
        // away.
        if (HttpClient.getJWTToken() == null) {
            callbacks.onError(EngineError.JWT_TOKEN_NOT_SET, "You have to set JWT token for cloud service authorization")
            return
        }

        val response = try {
            HttpClient.makeDeviceFirmwareAvailabilityRequest(deviceInfo, telemetryManager)
        } catch (e: EngineException) {
            // An invalid token is reported twice: once to the emitter for the whole engine and
            // once to this caller's callbacks.
            if (e.engineError == EngineError.JWT_TOKEN_INVALID) {
                eventsEmitter.onJWTInvalidated()
            }
            callbacks.onError(e.errorPair)
            return
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.critical("Unexpected exception when doing HTTP request: ${e.message}")
            callbacks.onError("Unexpected error", e.message ?: "No message")
            return
        }

        // onSuccess(false) means there is no update; onSuccess(true) is only reached after the
        // binary has been downloaded and its MD5 verified.
        if (response.firmwareUpdateAvailable.not()) {
            Logger.debug("Firmware update not available.")
            callbacks.onSuccess(false)
            return
        }

        Logger.debug("Firmware update available.")
        // Int.toUInt reinterprets the bits, so -1 would become 4294967295; the id is recorded
        // before the download, so it stays set even if that download fails.
        deviceManager.setProductDeviceId(deviceId, response.productDeviceId.toUInt())

        getDeviceFirmwareFileUrl(response.productDeviceId, deviceId, callbacks)
    }

    /**
     * Passing a null product id selects the recovery firmware request; the Boolean payload is
     * dropped and only plain success or error reaches the caller.
     */
    fun prepareDFURecoveryFirmware(deviceId: String, callbacks: ResultCallbacks) {
        getDeviceFirmwareFileUrl(
            null,
            deviceId,
            object : ResultPayloadCallbacks<Boolean>() {
                override fun onSuccess(returnValue: Boolean) {
                    callbacks.onSuccess()
                }

                override fun onError(error: ErrorPair) {
                    callbacks.onError(error)
                }
            })
    }

    private fun getDeviceFirmwareFileUrl(
        productDeviceId: Int?,
        deviceId: String,
        callbacks: ResultPayloadCallbacks<Boolean>,
    ) {
        Logger.trace("FirmwareUpdateService::getDeviceFirmwareFileUrl()")
        // A non-null productDeviceId picks the normal firmware URL request, while null picks the
        // DFU recovery one.
        val metaData = try {
            if (productDeviceId != null) {
                HttpClient.makeFirmwareFileUrlRequest(productDeviceId)
            } else {
                HttpClient.makeDFURecoveryFirmwareFileUrlRequest()
            }
        } catch (e: EngineException) {
            if (e.engineError == EngineError.JWT_TOKEN_INVALID) {
                eventsEmitter.onJWTInvalidated()
            }
            callbacks.onError(e.errorPair)
            return
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.critical("Unexpected exception when doing HTTP request: ${e.message}")
            callbacks.onError("Unexpected error", e.message ?: "No message")
            return
        }
        // Metadata is stored before the download, so getFirmwareVersion already reports the new
        // version even if the download or MD5 check then fails.
        addFirmwareMetaData(deviceId, metaData)

        // downloadFirmwareFile handles its own HTTP errors; this catch only sees EngineExceptions
        // that escape from it.
        try {
            downloadFirmwareFile(metaData.firmwareMd5, metaData.firmwareUrl, deviceId, callbacks)
        } catch (e: EngineException) {
            if (e.engineError == EngineError.JWT_TOKEN_INVALID) {
                eventsEmitter.onJWTInvalidated()
            }
            callbacks.onError(e.errorPair)
            return
        }
    }

    private fun isMd5Correct(expectedMd5: String, firmwareBytes: ByteArray): Boolean {
        Logger.trace("FirmwareUpdateService::isMd5Correct()")
        // Both sides are upper-cased, so an expected "ab12…" matches a calculated "AB12…".
        val md = MessageDigest.getInstance("MD5")
        val calculatedMd5 = Utils.bytesToHex(md.digest(firmwareBytes)).uppercase()
        val expectedMd5Upper = expectedMd5.uppercase()
        Logger.debug("Calculated md5: $calculatedMd5, Expected MD5: $expectedMd5Upper")
        return calculatedMd5 == expectedMd5Upper
    }

    private fun downloadFirmwareFile(
        firmwareMD5: String,
        firmwareUrl: String,
        deviceId: String,
        callbacks: ResultPayloadCallbacks<Boolean>,
    ) {
        Logger.trace("FirmwareUpdateService::downloadFirmwareFile()")
        val firmwareBytes = try {
            HttpClient.downloadFirmwareFile(firmwareUrl)
        } catch (e: EngineException) {
            if (e.engineError == EngineError.JWT_TOKEN_INVALID) {
                eventsEmitter.onJWTInvalidated()
            }
            callbacks.onError(e.errorPair)
            return
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.critical("Unexpected exception when doing HTTP request: ${e.message}")
            callbacks.onError("Unexpected error", e.message ?: "No message")
            return
        }

        // Only verified bytes are cached; on a mismatch any binary cached earlier for this device
        // is left in place.
        when (isMd5Correct(firmwareMD5, firmwareBytes)) {
            true -> {
                addFirmwareBinary(deviceId, firmwareBytes)
                callbacks.onSuccess(true)
            }
            else -> {
                callbacks.onError(
                    EngineError.FIRMWARE_MD5_DOESNT_MATCH.toString(),
                    "Expected MD5 doesn't match downloaded firmware MD5"
                )
            }
        }
    }

    /**
     * Holds the expected checksum, download location and the three version parts used by
     * getFirmwareVersion.
     */
    class FirmwareMetaData(
        val firmwareMd5: String,
        val firmwareUrl: String,
        val fwMajor: UInt,
        val fwMinor: UInt,
        val fwRev: UInt,
    )
}
