/*
 * Forwards Bluetooth connection, scan and adapter callbacks from the system layer to JavaScript
 * through SCDEngineReactModule. Device callbacks convert the address with
 * SystemBluetoothEventsEmitter.getDeviceId and send the name and id, while scan and adapter
 * callbacks send bare events with no payload.
 */
package com.telnonex.react

import com.telnonex.system.SystemBluetoothEventsEmitter

class ReactSystemEventsEmitter(val reactModule: SCDEngineReactModule) : SystemBluetoothEventsEmitter {
    override fun onDeviceConnected(deviceName: String, deviceAddress: String) {
        val deviceId = SystemBluetoothEventsEmitter.getDeviceId(deviceAddress)
        // A connect emits two events in this order, onDidConnectBle then onLssGattClientReady, so
        // listeners for either one fire on the same callback.
        reactModule.sendDeviceReactNativeEvent(
            "onDidConnectBle",
            deviceName,
            deviceId,
        )
        reactModule.sendDeviceReactNativeEvent(
            "onLssGattClientReady",
            deviceName,
            deviceId,
        )
    }

    override fun onDeviceConnectionInProgress(deviceName: String, deviceAddress: String) {
        val deviceId = SystemBluetoothEventsEmitter.getDeviceId(deviceAddress)
        reactModule.sendDeviceReactNativeEvent(
            "onConnectingBle",
            deviceName,
            deviceId,
        )
    }

    override fun onConnectionAttemptFailed(deviceName: String, deviceAddress: String) {
        val deviceId = SystemBluetoothEventsEmitter.getDeviceId(deviceAddress)
        reactModule.sendDeviceReactNativeEvent(
            "onDidFailToConnectBle",
            deviceName,
            deviceId,
        )
    }

    override fun onDeviceDisconnected(deviceName: String, deviceAddress: String) {
        val deviceId = SystemBluetoothEventsEmitter.getDeviceId(deviceAddress)
        reactModule.sendDeviceReactNativeEvent(
            "onDidDisconnectBle",
            deviceName,
            deviceId,
        )
    }

    override fun onScanStarted() {
        reactModule.sendReactNativeEvent("onScanStarted")
    }

    override fun onScanStopped() {
        reactModule.sendReactNativeEvent("onScanStopped")
    }

    override fun onBluetoothAdapterEnabled() {
        // The event names sent here differ from the callback names, and JavaScript listeners must
        // subscribe to onBluetoothEnabled and onBluetoothDisabled.
        reactModule.sendReactNativeEvent("onBluetoothEnabled")
    }

    override fun onBluetoothAdapterDisabled() {
        reactModule.sendReactNativeEvent("onBluetoothDisabled")
    }
}
