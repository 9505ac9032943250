/*
 * Watches BLE adverts after a firmware reboot for a device whose manufacturer data carries the
 * target MAC plus one. It reports the match, a scan failure or a timeout through
 * ResultPayloadCallbacks. startScan resets the shared atomics, stores the target bytes and
 * callbacks, arms a main-looper timeout, then starts an unfiltered scan. Each advert passes
 * through filterScanResult and deviceScanFilter. The timeout runnable and the match path both hold
 * the monitor of synchronizingLock, and a match is reported only while scanTimeoutReached is still
 * false.
 */
package com.telnonex.scd.suota.flex

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import com.telnonex.Logger
import com.telnonex.ResultPayloadCallbacks
import com.telnonex.utils.Utils
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlinx.coroutines.sync.Mutex

/**
 * A helper class to scan for device during OTA firmware update on Flex devices.
 * 1. onError is called with CANNOT_PERFORM_SCAN if error happen during scan.
 * 2. onSuccess is called with BluetoothDevice parameter when device is found - advertised device address end with bytes +1
 * 3. onError is called with SCAN_TIMEOUT_REACHED if timeout is reached
 */
class FlexDeviceScanner(
    private val scanner: BluetoothLeScanner
) {
    /**
     * Posts run on the main thread, and removeCallbacksAndMessages(null) drops every pending post
     * here, which in this class is only the timeout.
     */
    private var scanTimeoutHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Set by the timeout runnable; after that, adverts are only logged and a match found under the
     * lock is not reported.
     */
    private val scanTimeoutReached = AtomicBoolean(false)
    /**
     * Used only as a JVM monitor through synchronized blocks, never through Mutex lock or unlock.
     */
    private val synchronizingLock = Mutex()
    /**
     * Moves from false to true with compareAndSet, so at most one advert per startScan can pass as
     * the match.
     */
    private val deviceFound = AtomicBoolean(false)
    private val callbacks = AtomicReference<ResultPayloadCallbacks<BluetoothDevice>?>(null)
    private val deviceMacAddressBytes = AtomicReference<ByteArray?>(null)

    /**
     * Only stops deliveries to scanCallback; a pending timeout stays posted.
     */
    fun stopScan() {
        scanner.stopScan(scanCallback)
    }

    fun startScan(
        deviceAddress: String,
        callbacks: ResultPayloadCallbacks<BluetoothDevice>
    ) {
        Logger.trace("FlexDeviceScanner::searchForRebootedDevice()")

        // Stops an earlier scan using the same callback before its flags and target are
        // overwritten.
        scanner.stopScan(scanCallback)

        // State is reset before the timeout is armed and the scan starts, so neither path sees
        // values from a previous run.
        deviceMacAddressBytes.set(Utils.macAddressStringToByteArray(deviceAddress))
        deviceFound.set(false)
        scanTimeoutReached.set(false)
        this.callbacks.set(callbacks)

        // scanCallback will be called for each single advert packets - even duplicates
        val scanSettings = ScanSettings.Builder()
            .setReportDelay(0)
            .build()

        // TODO: what if device is found but other thread is stuck in callback?
        scanTimeoutHandler.removeCallbacksAndMessages(null)
        // Fires after SCAN_TIMEOUT_MS, 30000 ms, on the main thread, and reports through the
        // callbacks parameter rather than the stored reference.
        scanTimeoutHandler.postDelayed({
            synchronized(synchronizingLock) {
                scanTimeoutReached.set(true)
                stopScan()
                callbacks.onError(FlexSuotaError.SCAN_TIMEOUT_REACHED)
            }
        }, SCAN_TIMEOUT_MS.toLong())

        // An empty filter list lets every advert reach scanCallback; matching is done in code.
        scanner.startScan(ArrayList(), scanSettings, scanCallback)
    }

    private val scanCallback: ScanCallback = object : ScanCallback() {

        private fun filterScanResult(result: ScanResult?) {
            if (result == null) {
                Logger.debug("FirmwareUpdater::filterScanResult(): null result")
            } else if (result.device == null) {
                Logger.debug("FirmwareUpdater::filterScanResult(): result with no device")
            } else if (!scanTimeoutReached.get() && !deviceFound.get()) {
                synchronized(synchronizingLock) {
                    // The filter runs first, so deviceFound is only set by an advert that actually
                    // matches.
                    if (deviceScanFilter(result.device, result) && deviceFound.compareAndSet(false, true)) {
                        // The timeout may have fired between the pre-check and taking the lock.
                        if (!scanTimeoutReached.get()) {
                            Logger.debug("FirmwareUpdater::onSingleScanResult(${result.device.address}) -> Device found!")
                            scanTimeoutHandler.removeCallbacksAndMessages(null)
                            // The scan is stopped before onSuccess runs, on a new thread instead
                            // of the scan callback thread.
                            thread {
                                stopScan()
                                callbacks.get()?.onSuccess(result.device)
                            }
                        }
                    }
                }
            } else {
                Logger.debug("FirmwareUpdater::onSingleScanResult(${result.device.address}) " +
                        "-> device ignored. Timeout reached: ${scanTimeoutReached.get()} | Device found: ${deviceFound.get()}")
            }
        }

        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            filterScanResult(result)
        }

        // Report delay 0 means results normally come singly, but batches get the same filtering.
        override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            results?.forEach {
                filterScanResult(it)
            }
        }

        override fun onScanFailed(errorCode: Int) {
            Logger.critical("FirmwareUpdater::onScanFailed() -> errorCode: $errorCode")
            // Cancels the timeout so no second error follows; deviceFound stays false.
            scanTimeoutHandler.removeCallbacksAndMessages(null)
            callbacks.get()?.onError(FlexSuotaError.CANNOT_PERFORM_SCAN)
        }
    }

    private fun deviceScanFilter(device: BluetoothDevice, scanResult: ScanResult): Boolean {
        Logger.debug("FlexDeviceScanner::deviceScanFilter(${device.address})")
        if (scanResult.scanRecord == null) {
            Logger.debug("FlexDeviceScanner::deviceScanFilter(): result with no scan record")
            return false
        }

        val manufacturerData = scanResult.scanRecord!!.manufacturerSpecificData
        if (manufacturerData == null) {
            Logger.debug("FlexDeviceScanner::deviceScanFilter(): result with no manufacturer data")
            return false
        }

        val extractedMacAddress = extractMacAddressFromManufacturerData(manufacturerData)
        if (extractedMacAddress == null) {
            Logger.debug("FlexDeviceScanner::deviceScanFilter(): not valid manufacturer data")
            return false
        }

        // advertised address is the original one incremented by 1
        Utils.decrementMacAddress(extractedMacAddress)
        // Byte-by-byte comparison; with no target stored it returns false. For example, a target
        // ending :55 matches an advert carrying :56.
        return deviceMacAddressBytes.get().contentEquals(extractedMacAddress)
    }

    companion object {
        const val SCAN_TIMEOUT_MS = 30000
        private const val MANUFACTURER_ID = 34305
        private const val MANUFACTURER_DATA_SIZE = 10
        private const val MANUFACTURER_DATA_MAC_SIZE = 6
        private const val MANUFACTURER_DATA_MAC_OFFSET = 4

        /**
         * Only a payload of exactly 10 bytes under MANUFACTURER_ID is accepted; bytes 4 through 9
         * are returned as the MAC, and any other length or a missing entry gives null.
         */
        fun extractMacAddressFromManufacturerData(manufacturerData: SparseArray<ByteArray>): ByteArray? {
            val manufacturerSpecificData = manufacturerData[MANUFACTURER_ID]
            return if (manufacturerSpecificData != null && manufacturerSpecificData.size == MANUFACTURER_DATA_SIZE) {
                val extractedMacAddress = manufacturerSpecificData.copyOfRange(
                    MANUFACTURER_DATA_MAC_OFFSET,
                    MANUFACTURER_DATA_MAC_OFFSET + MANUFACTURER_DATA_MAC_SIZE
                )

                return extractedMacAddress
            } else {
                null
            }
        }
    }

}
