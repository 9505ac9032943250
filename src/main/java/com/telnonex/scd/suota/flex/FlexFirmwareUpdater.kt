/*
 * Updates a Flex device's firmware over BLE by chaining asynchronous callbacks, where each step
 * starts the next only on success. A device in normal mode first gets a reboot command on a
 * dedicated characteristic. It is then disconnected, found again by scanning for its address, and
 * reconnected as a new SystemBluetoothDevice. A device already in DFU mode skips straight to
 * discovery on its existing connection. Both paths then discover services, subscribe to the
 * confirmation characteristic, write a start command, stream the image in 20-byte writes and write
 * a finish command; the update ends successfully only when the device indicates a single byte of 1
 * on the confirmation characteristic.
 */
package com.telnonex.scd.suota.flex

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.content.Context
import com.telnonex.Logger
import com.telnonex.ResultCallbacks
import com.telnonex.ResultPayloadCallbacks
import com.telnonex.scd.EngineBluetoothManager
import com.telnonex.scd.EngineDevice
import com.telnonex.scd.EngineEventsEmitter
import com.telnonex.scd.ErrorPair
import com.telnonex.scd.FirmwareUpdateService
import com.telnonex.scd.protocol.OdmCode
import com.telnonex.scd.suota.FirmwareUpdateCallbacks
import com.telnonex.scd.suota.FirmwareUpdater
import com.telnonex.scd.telemetry.AppEventHelper
import com.telnonex.system.SystemBLEEngineException
import com.telnonex.system.SystemBluetoothDevice
import com.telnonex.system.SystemBluetoothEventsEmitter
import com.telnonex.utils.Utils
import java.util.UUID

/**
 * Builds on FirmwareUpdater, which supplies the callbacks, events and ending helpers used here.
 * bluetoothEventsEmitter is kept as a property because connect passes it to the
 * SystemBluetoothDevice it creates after the reboot; the scanner is only wrapped in a
 * FlexDeviceScanner.
 */
class FlexFirmwareUpdater(
    manager: EngineBluetoothManager,
    targetDevice: EngineDevice,
    scanner: BluetoothLeScanner,
    context: Context,
    firmwareBytes: ByteArray,
    val bluetoothEventsEmitter: SystemBluetoothEventsEmitter,
    engineEventsEmitter: EngineEventsEmitter
) : FirmwareUpdater(manager, targetDevice, context, engineEventsEmitter, firmwareBytes) {

    companion object {
        // Reboot command: reboot mode, then the sector erase parameters
        private const val OTA_APP_REBOOT_MODE: Byte = 1
        private const val ERASE_SECTOR_INDEX: Byte = 7
        private const val ERASE_SECTORS_COUNT: Byte = 127

        private const val START_USER_APPLICATION_UPLOAD_CODE: Byte = 2

        private val REBOOT_CHARACTERISTIC_SERVICE_UUID =
            UUID.fromString("0000FF00-CC7A-482A-984A-7F2ED5B3E58F")
        private val REBOOT_CHARACTERISTIC_UUID = UUID.fromString("0000FE11-8E22-4541-9D4C-21EDAE82ED19")

        private val OTA_SERVICE_UUID = UUID.fromString("0000FE20-CC7A-482A-984A-7F2ED5B3E58F")
        private val BASE_ADDRESS_CHARACTERISTIC_UUID =
            UUID.fromString("0000FE22-8E22-4541-9D4C-21EDAE82ED19")
        private val FILE_UPLOAD_CONFIRMATION_REBOOT_CHARACTERISTIC_UUID =
            UUID.fromString("0000FE23-8E22-4541-9D4C-21EDAE82ED19")
        private val RAW_DATA_CHARACTERISTIC_UUID = UUID.fromString("0000FE24-8E22-4541-9D4C-21EDAE82ED19")

        /**
         * Upper bound on each raw data write. The last write carries only what remains, so an
         * image of 45 bytes goes out as 20, 20 and 5.
         */
        private const val RAW_DATA_CHUNK_SIZE = 20

        /**
         * Written once to the reboot characteristic in rebootForOTA, with the bytes in the order
         * the three constants above are listed.
         */
        private val INITIAL_REBOOT_COMMAND_BYTES = byteArrayOf(
            OTA_APP_REBOOT_MODE, ERASE_SECTOR_INDEX, ERASE_SECTORS_COUNT
        )
        private val FIRMWARE_FLASH_BASE_ADDRESS = byteArrayOf(0x0, 0x70, 0x00)
        /**
         * Four bytes: the upload command code 2 followed by the three base address bytes. It is
         * written to the base address characteristic before any raw data.
         */
        private val SUOTA_START_COMMAND_BYTES = byteArrayOf(START_USER_APPLICATION_UPLOAD_CODE) +
            FIRMWARE_FLASH_BASE_ADDRESS
        /**
         * Single byte written to the same base address characteristic after the last chunk; the
         * device's answer arrives as an indication, not as the write result.
         */
        private val SUOTA_FINISHED_COMMAND_BYTES = byteArrayOf(7)

        /**
         * Per-write timeout in milliseconds, passed to every characteristic write in this class.
         */
        private const val SINGLE_PACKET_WRITE_TIMEOUT_MS = 10_000UL
    }

    private val deviceScanner = FlexDeviceScanner(scanner)

    /**
     * Offset of the next byte to send. It only grows, never exceeds firmwareBytes.size, and equals
     * the size once the last chunk is acknowledged, which onDisconnect also checks.
     */
    private var firmwareBytesSent = 0
    /**
     * Highest percentage already reported through onProgress, so repeated or lower values are
     * dropped.
     */
    private var lastProgressPercentage = 0u
    /**
     * Device the upload runs on: the original connection in DFU mode, otherwise the object built
     * in connect. It must be set before discoverEverything, since every later step dereferences it
     * with !!.
     */
    private var rediscoveredDevice: SystemBluetoothDevice? = null
    /**
     * Captured at construction and used as the scan filter in searchForRebootedDevice.
     */
    private val deviceAddressString = targetDevice.systemDevice.device.address

    /**
     * Stores the callbacks for later progress reports, emits the start event, then picks the
     * reboot path or the DFU path. FirmwareUpdateService must have metadata for the lowercased
     * address, since both branches dereference it with !!.
     */
    override fun start(callbacks: FirmwareUpdateCallbacks) {
        Logger.debug("FlexFirmwareUpdater::start()")

        this.callbacks = callbacks

        val deviceInfo = targetDevice.getDeviceInfo()

        val address = targetDevice.systemDevice.device.address.lowercase()
        val firmwareMetaData = FirmwareUpdateService.getFirmwareMetaData(address)

        // In DFU mode no running version is known, so the product id and old version fields are
        // sent as 0. The normal branch reads them from deviceInfo and productDeviceId, both of
        // which must be non-null.
        firmwareEvent = if (targetDevice.dfuMode) {
            AppEventHelper.getFirmwareStartEventBody(
                prodDevId = 0u,
                odmId = OdmCode.FLEX.ordinal.toUInt(),
                old_maj = 0u,
                old_min = 0u,
                old_rev = 0u,
                isDFU = targetDevice.dfuMode,
                new_maj = firmwareMetaData!!.fwMajor,
                new_min = firmwareMetaData.fwMinor,
                new_rev = firmwareMetaData.fwRev
            )
        } else {
            AppEventHelper.getFirmwareStartEventBody(
                prodDevId = targetDevice.productDeviceId.get()!!,
                odmId = OdmCode.FLEX.ordinal.toUInt(),
                old_maj = deviceInfo!!.majorVersion.toUInt(),
                old_min = deviceInfo.minorVersion.toUInt(),
                old_rev = deviceInfo.patchVersion.toUInt(),
                isDFU = targetDevice.dfuMode,
                new_maj = firmwareMetaData!!.fwMajor,
                new_min = firmwareMetaData.fwMinor,
                new_rev = firmwareMetaData.fwRev
            )
        }
        eventStart(firmwareEvent)
        deviceScanner.stopScan() // just in case it was running
        if (!targetDevice.dfuMode) {
            rebootForOTA()
        } else {
            startFromDfuMode(targetDevice.systemDevice)
        }
    }

    /**
     * Looks up the reboot characteristic on the still-connected target and writes the reboot
     * command. Only after the write succeeds does it disconnect, and the scan starts only after
     * the disconnect reports success, so the old link is gone before the rebooted device is
     * sought.
     */
    private fun rebootForOTA() {
        Logger.debug("FlexFirmwareUpdater::rebootForOTA()")

        val resetCharacteristic = try {
            targetDevice.systemDevice.getCharacteristic(
                REBOOT_CHARACTERISTIC_SERVICE_UUID, REBOOT_CHARACTERISTIC_UUID
            )
        } catch (e: SystemBLEEngineException) {
            val error = e.error
            val message = e.message

            Logger.critical("Error during STM Reset Characteristic characteristic finding: $error | $message")
            failureDisconnectEnding(FlexSuotaError.RESET_CHARACTERISTIC_NOT_DISCOVERED)
            return
        }
        targetDevice.systemDevice.writeToCharacteristic(resetCharacteristic,
            INITIAL_REBOOT_COMMAND_BYTES,
            SINGLE_PACKET_WRITE_TIMEOUT_MS,
            false,
            object : ResultCallbacks() {
                override fun onSuccess() {
                    engineBluetoothManager.disconnect(
                        targetDevice,
                        object : ResultCallbacks() {
                            override fun onSuccess() {
                                searchForRebootedDevice()
                            }

                            override fun onError(error: ErrorPair) {
                                Logger.critical("Flex reboot disconnection failed. Error: $error")
                                failureEnding(FlexSuotaError.REBOOT_DISCONNECTION_ERROR)
                            }
                        })
                }

                override fun onError(error: ErrorPair) {
                    Logger.critical("Write to STM Reset Characteristic error: $error | ${error.message}")
                    failureEnding(FlexSuotaError.CANNOT_WRITE_TO_RESET_CHARACTERISTIC)
                }
            })
    }

    // Scans for the device after it rebooted into OTA mode
    internal fun searchForRebootedDevice() {
        // Filters the scan by the address captured at construction. The found BluetoothDevice goes
        // to connect, while a scan error is passed to failureEnding as it is instead of being
        // mapped to a FlexSuotaError.
        deviceScanner.startScan(
            deviceAddressString,
            object : ResultPayloadCallbacks<BluetoothDevice>() {
                override fun onSuccess(result: BluetoothDevice) {
                    connect(result)
                }

                override fun onError(error: ErrorPair) {
                    failureEnding(error)
                }
            })
    }

    /**
     * Handles indications from the device the upload runs on, acting only on the confirmation
     * characteristic. A one-byte value of 1 ends the update successfully, and any other single
     * byte ends it with a failure.
     */
    private fun onCharacteristicsNotify(characteristic: BluetoothGattCharacteristic) {
        Logger.debug("FlexFirmwareUpdater::onCharacteristicsNotify(${characteristic.uuid}, ${Utils.bytesToPrettyHex(characteristic.value)})")

        if (characteristic.uuid == FILE_UPLOAD_CONFIRMATION_REBOOT_CHARACTERISTIC_UUID) {
            val data = characteristic.value
            // A payload of the wrong length is only logged, so the update keeps waiting for a
            // further indication instead of ending.
            if (data.size != 1) {
                Logger.critical("Unexpected size of data in reboot indication: ${Utils.bytesToPrettyHex(characteristic.value)}")
                return
            }
            if (data[0] != 1.toByte()) {
                Logger.critical("Reboot indicator returned unexpected value: ${Utils.bytesToPrettyHex(data)}")
                failureEnding(FlexSuotaError.REBOOT_INDICATOR_UNEXPECTED_VALUE)
                return
            }
            // rediscoveredDevice is non-null here because both paths store the device in that
            // field before discovery and subscription start.
            successEnding(rediscoveredDevice!!)
            return
        }
        // Indications from any other characteristic are logged and otherwise ignored.
        Logger.critical("Unexpected indication from: ${characteristic.uuid}.")
    }

    /**
     * Reuses the existing connection instead of rebooting and scanning. The notify handler is
     * attached before discovery, so the later confirmation indication reaches
     * onCharacteristicsNotify.
     */
    private fun startFromDfuMode(systemDevice: SystemBluetoothDevice) {
        rediscoveredDevice = systemDevice
        rediscoveredDevice!!.onCharacteristicNotify = { characteristic ->
            onCharacteristicsNotify(characteristic)
        }
        discoverEverything()
    }

    /**
     * Wraps the scanned device in a fresh SystemBluetoothDevice that keeps the target's emitted
     * address and routes indications to onCharacteristicsNotify. It then connects and continues
     * with discovery.
     */
    fun connect(device: BluetoothDevice) {
        Logger.debug("FlexFirmwareUpdater::connect()")
        rediscoveredDevice = SystemBluetoothDevice(
            appContext,
            appContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager,
            device,
            targetDevice.emittedAddress,
            bluetoothEventsEmitter,
            null, false,
            onCharacteristicNotify = { characteristic ->
                onCharacteristicsNotify(characteristic)
            })

        rediscoveredDevice!!.connect(
            object : ResultCallbacks() {
                override fun onSuccess() {
                    // The result of the priority request is only logged; discovery starts either
                    // way.
                    if (rediscoveredDevice!!.requestHighPriorityConnection()) {
                        Logger.debug("FirmwareUpdater::connect() -> requestHighPriorityConnection() succeeded")
                    } else {
                        Logger.debug("FirmwareUpdater::connect() -> requestHighPriorityConnection() rejected")
                    }
                    discoverEverything()
                }

                override fun onError(error: ErrorPair) {
                    Logger.critical("Connection to OTA rebooted device failed. Error: $error")
                    failureEnding(FlexSuotaError.CONNECTION_FAILED)
                }
            })

        // Only logs, so a disconnect never advances or fails the update by itself. The check is
        // true once all chunks have been acknowledged, because the offset then equals the image
        // size.
        rediscoveredDevice!!.onDisconnect = {
            if (firmwareBytesSent == firmwareBytes.size) {
                Logger.debug("Firmware Update success disconnection")
            }
        }
    }

    /**
     * Service discovery must finish before any getCharacteristic call on rediscoveredDevice, so it
     * is the first step after connecting in both paths.
     */
    private fun discoverEverything() {
        Logger.debug("FlexFirmwareUpdater::discoverEverything()")
        rediscoveredDevice!!.discoverServicesForDevice(
            object : ResultCallbacks() {
                override fun onSuccess() {
                    subscribeForRebootNotification()
                }

                override fun onError(error: ErrorPair) {
                    Logger.critical("Discovering OTA rebooted device services failed. Error: $error")
                    failureEnding(FlexSuotaError.DISCOVERY_FAILED)
                }
            })
    }

    /**
     * Subscription completes before the start command is written, so the device's final indication
     * after the finish command can be received. A lookup failure and a subscribe failure end with
     * the same error code.
     */
    private fun subscribeForRebootNotification() {
        Logger.debug("FlexFirmwareUpdater::subscribeForRebootNotification()")
        val ouCharacteristic = try {
            rediscoveredDevice!!.getCharacteristic(
                OTA_SERVICE_UUID,
                FILE_UPLOAD_CONFIRMATION_REBOOT_CHARACTERISTIC_UUID
            )
        } catch (e: SystemBLEEngineException) {
            val error = e.error
            val message = e.message

            Logger.critical("Error during STM OTA Reboot Indication characteristic finding: $error | $message")
            failureEnding(FlexSuotaError.REBOOT_INDICATOR_CHARACTER_SUBSCRIBE_FAILED)
            return
        }

        rediscoveredDevice!!.subscribeForNotifications(
            ouCharacteristic,
            object : ResultCallbacks() {
                override fun onSuccess() {
                    initiateSuota()
                }

                override fun onError(error: ErrorPair) {
                    Logger.critical("Subscribing to STM OTA Reboot Indicator characteristic error: $error")
                    failureEnding(FlexSuotaError.REBOOT_INDICATOR_CHARACTER_SUBSCRIBE_FAILED)
                }
            })
    }

    /**
     * Writes the start command to the base address characteristic; the raw data upload begins only
     * after this write succeeds.
     */
    private fun initiateSuota() {
        Logger.debug("FlexFirmwareUpdater::initiateSuota()")
        val baseAddressUUIDCharacteristic = try {
            rediscoveredDevice!!.getCharacteristic(
                OTA_SERVICE_UUID, BASE_ADDRESS_CHARACTERISTIC_UUID
            )
        } catch (e: SystemBLEEngineException) {
            val error = e.error
            val message = e.message

            Logger.critical("Error during STM OTA Base Address characteristic finding: $error | $message")
            failureDisconnectEnding(FlexSuotaError.BASE_ADDRESS_CHARACTERISTIC_NOT_DISCOVERED)
            return
        }
        rediscoveredDevice!!.writeToCharacteristic(baseAddressUUIDCharacteristic,
            SUOTA_START_COMMAND_BYTES,
            SINGLE_PACKET_WRITE_TIMEOUT_MS,
            false,
            object : ResultCallbacks() {
                override fun onSuccess() {
                    sendSingleFileChunk()
                }

                override fun onError(error: ErrorPair) {
                    failureEnding(FlexSuotaError.WRITING_BASE_ADDRESS_FAILED)
                }
            })
    }

    /**
     * Sends one chunk and then, from the write callback, calls either itself again or the finish
     * command, so chunks go out strictly one at a time. The characteristic is looked up again on
     * every call.
     */
    private fun sendSingleFileChunk() {
        Logger.debug("FlexFirmwareUpdater::sendSingleFileChunk()")
        val rawDataUUIDCharacteristic = try {
            rediscoveredDevice!!.getCharacteristic(
                OTA_SERVICE_UUID, RAW_DATA_CHARACTERISTIC_UUID
            )
        } catch (e: SystemBLEEngineException) {
            val error = e.error
            val message = e.message

            Logger.critical("Error during STM OTA Raw Data characteristic finding: $error | $message")
            failureDisconnectEnding(FlexSuotaError.RAW_DATA_CHARACTERISTIC_NOT_DISCOVERED)
            return
        }

        // The end index is clamped to the image size. With 45 bytes and 40 already sent, 60
        // becomes 45 and the chunk is bytes 40 to 44.
        val bytesEndingIndex = (firmwareBytesSent + RAW_DATA_CHUNK_SIZE).let {
            if (it > firmwareBytes.size) {
                firmwareBytes.size
            } else {
                it
            }
        }
        // With an empty image the range is empty, so one empty write is made; the offset then
        // clamps back to 0 and the finish command follows.
        val bytesCopy = firmwareBytes.copyOfRange(firmwareBytesSent, bytesEndingIndex)
        rediscoveredDevice!!.writeToCharacteristic(rawDataUUIDCharacteristic,
            bytesCopy,
            SINGLE_PACKET_WRITE_TIMEOUT_MS,
            false,
            object : ResultCallbacks() {
                override fun onSuccess() {
                    // Adds the full chunk size even for a short last chunk, then clamps, which
                    // gives the same result as adding the actual chunk length.
                    firmwareBytesSent += RAW_DATA_CHUNK_SIZE
                    if (firmwareBytesSent > firmwareBytes.size) {
                        firmwareBytesSent = firmwareBytes.size
                    }
                    // Truncated toward zero: 20 of 45 bytes gives 44.4, reported as 44; 40 gives
                    // 88 and 45 gives 100.
                    val progress = (firmwareBytesSent.toDouble() / firmwareBytes.size * 100)
                        .toUInt()

                    Logger.debug("Sent $firmwareBytesSent of ${firmwareBytes.size} firmware bytes.")

                    // Avoid notifying twice about the same percentage of progress
                    if (lastProgressPercentage < progress) {
                        lastProgressPercentage = progress
                        callbacks.onProgress(lastProgressPercentage)
                    }

                    // Exact equality works here because the offset was clamped just above.
                    if (firmwareBytesSent != firmwareBytes.size) {
                        sendSingleFileChunk()
                    } else {
                        sendUploadFinishedCommand()
                    }
                }

                override fun onError(error: ErrorPair) {
                    Logger.critical("Error during STM OTA Raw Data characteristic writing on: " + "$firmwareBytesSent | Error: $error")
                    failureEnding(FlexSuotaError.WRITING_RAW_DATA_FAILED)
                }
            })
    }

    /**
     * Writes the finish command after the last chunk. A lookup failure ends through
     * failureDisconnectEnding like the other lookups after reconnecting, while a write failure
     * ends through failureEnding.
     */
    private fun sendUploadFinishedCommand() {
        Logger.debug("FlexFirmwareUpdater::sendUploadFinishedCommand()")
        val baseAddressUUIDCharacteristic = try {
            rediscoveredDevice!!.getCharacteristic(
                OTA_SERVICE_UUID, BASE_ADDRESS_CHARACTERISTIC_UUID
            )
        } catch (e: SystemBLEEngineException) {
            val error = e.error
            val message = e.message

            Logger.critical("Error during STM OTA Base Address characteristic finding: $error | $message")
            failureDisconnectEnding(FlexSuotaError.BASE_ADDRESS_CHARACTERISTIC_NOT_DISCOVERED)
            return
        }
        rediscoveredDevice!!.writeToCharacteristic(baseAddressUUIDCharacteristic,
            SUOTA_FINISHED_COMMAND_BYTES,
            SINGLE_PACKET_WRITE_TIMEOUT_MS,
            false,
            object : ResultCallbacks() {
                // A successful write does not end the update; the outcome comes only from the
                // confirmation indication handled in onCharacteristicsNotify.
                override fun onSuccess() {
                    Logger.debug("Successfully send finish SUOTA command. Waiting for notification from device...")
                }

                override fun onError(error: ErrorPair) {
                    Logger.critical("Error during STM sending FINISH_UPLOAD command to device: $error")
                    failureEnding(FlexSuotaError.FINISH_COMMAND_SENDING_FAILED)
                }
            })
    }
}
