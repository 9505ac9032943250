package com.telnonex.system

/**
 * Bluetooth events for the consumer. Addresses are turned into the ids the app knows with
 * getDeviceId.
 */
interface SystemBluetoothEventsEmitter {
    fun onDeviceConnected(deviceName: String, deviceAddress: String)

    fun onDeviceConnectionInProgress(deviceName: String, deviceAddress: String)

    fun onConnectionAttemptFailed(deviceName: String, deviceAddress: String)

    fun onDeviceDisconnected(deviceName: String, deviceAddress: String)

    fun onScanStarted()

    fun onScanStopped()

    fun onBluetoothAdapterEnabled()

    fun onBluetoothAdapterDisabled()

    companion object {
        /**
         * KEY: lowercased address, VALUE: the id the app connected with, type suffix included
         * (for example "AA:BB:CC:DD:EE:FF>bdio").
         */
        private val deviceIds: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()

        fun mapDeviceId(deviceId: String) {
            deviceIds[deviceId.substringBefore(">").lowercase()] = deviceId
        }

        /**
         * An address that was never mapped is its own id.
         */
        fun getDeviceId(deviceAddress: String): String =
            deviceIds[deviceAddress.lowercase()] ?: deviceAddress
    }
}
