package com.telnonex.scd.suota

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings

import com.telnonex.Logger
import com.telnonex.ResultCallbacks
import com.telnonex.scd.EngineBluetoothManager
import com.telnonex.scd.suota.flex.FlexSuotaError

import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Reconnects to a device over bluetooth by scanning for its address.
 */
@Suppress("MemberVisibilityCanBePrivate", "RedundantSuppression")
internal class DeviceReconnector @SuppressLint("MissingPermission") constructor(
    private val deviceAddressToLookFor: String,
    private val bluetoothManager: EngineBluetoothManager,
    private val callbacks: ResultCallbacks
) {
    /**
     * Resolved once at construction, so Bluetooth must be on by then; a null scanner fails this
     * non-null assignment.
     */
    private val scanner: BluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner

    /**
     * This is never reset, so after one successful match any later call to reconnect() stops at
     * its first result without connecting.
     */
    private var deviceFound: AtomicBoolean = AtomicBoolean(false)

    /*
    This a device reconnector so we are only concerned with trying to reconnect to the /same/ device over again
    We are not trying to prompt the end user to go select a device that we detected if we did not find the one
     we are looking for
     */
    private val scanCallback = object: ScanCallback() {
        @SuppressLint("MissingPermission")
        private fun onSingleScanResult(result: ScanResult) {
            Logger.trace("DeviceReconnecter::onScanResult(): ${result.device.name}:${result.device.address}")

            /*
            If the device was already found (possibly on another thread), stop scanning. Otherwise only connect
            when the address matches the one we're looking for, and keep scanning if it doesn't
             */
            if (deviceFound.get()) return scanner.stopScan(this)

            // Addresses are compared without regard to case, so "aa:bb" matches "AA:BB".
            if (result.device.address.lowercase() == deviceAddressToLookFor.lowercase()) {
                // Only the caller that flips false to true stops the scan and connects; concurrent
                // matches return without a second connect.
                if (deviceFound.compareAndSet(false, true)) {
                    scanner.stopScan(this)
                    bluetoothManager.notCheckedConnect(result.device, callbacks)
                }
            }
        }

        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            if (result != null) {
                onSingleScanResult(result)
            }
        }

        // With a report delay of 0 results arrive through onScanResult, but batches are handled
        // the same way.
        override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            results?.forEach { result ->
                onSingleScanResult(result)
            }
        }

        override fun onScanFailed(errorCode: Int) {
            Logger.critical("DeviceReconnecter::onScanFailed() -> errorCode: $errorCode")
            callbacks.onError(FlexSuotaError.CANNOT_PERFORM_SCAN)
        }
    }

    /**
     * Starts scanning for the device and connects to it once it is found.
     */
    @SuppressLint("MissingPermission")
    fun reconnect() {
        Logger.trace("DeviceReconnector::onProgress()")
        Logger.debug("\u2139\ufe0f  DeviceReconnector.reconnect(): Beginning Scan For: $deviceAddressToLookFor")

        // An empty filter list reports every advertiser; matching on the address happens in the
        // callback.
        val filters: List<ScanFilter> = ArrayList()
        val settings: ScanSettings = ScanSettings.Builder().run {
            setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)   /*Battery Saving Mode*/
            setReportDelay(0)   /*Report Immediately vs Batch*/
            build()
        }
        // This returns at once, and the connection is made later from scanCallback.
        scanner.startScan(filters, settings, scanCallback)
    }
}
