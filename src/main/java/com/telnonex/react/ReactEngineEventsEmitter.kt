/*
 * Turns engine callbacks into React Native events by handing each one to the SCDEngineReactModule
 * it was built with. Realtime and log events pass their maps through unchanged under fixed event
 * names, while the device, firmware and transfer callbacks build a bridge map field by field.
 * Where an address is turned into a deviceId, it goes through
 * SystemBluetoothEventsEmitter.getDeviceId, the same conversion the system emitter uses.
 */
package com.telnonex.react

import com.facebook.react.bridge.Arguments
import com.telnonex.Logger
import com.telnonex.scd.EngineEventsEmitter
import com.telnonex.system.SystemBluetoothEventsEmitter

class ReactEngineEventsEmitter(val reactModule: SCDEngineReactModule) : EngineEventsEmitter {
    override fun onRealtimeDeviceEvent(event: Map<String, Any>) {
        reactModule.sendCustomReactNativeEvent("onRealtimeDeviceEvent", event)
    }

    override fun onAsynchronousLogEvent(event: Map<String, Any>) {
        reactModule.sendCustomReactNativeEvent("onAsynchronousLogEvent", event)
    }

    override fun onDeviceDiscovered(deviceName: String, deviceAddress: String, isDFUMode: Boolean) {
        val map = Arguments.createMap()
        map.putString("deviceName", deviceName)
        map.putString("deviceId", deviceAddress)
        map.putString("deviceAddress", deviceAddress)
        map.putBoolean("isDFUMode", isDFUMode)
        reactModule.sendReactNativeEvent("onDeviceDiscovered", map)
    }

    override fun onFirmwareUpdateAvailable(deviceAddress: String, version: String) {
        val map = Arguments.createMap()
        val deviceId = SystemBluetoothEventsEmitter.getDeviceId(deviceAddress)
        map.putString("deviceId", deviceId)
        map.putString("newFirmwareVersion", version)
        reactModule.sendReactNativeEvent("onFirmwareUpdateAvailable", map)
    }

    override fun onFileTransferProgress(
        deviceName: String,
        deviceAddress: String,
        progressPercentage: UInt,
    ) {
        val map = Arguments.createMap()
        map.putString("deviceName", deviceName)
        val deviceId = SystemBluetoothEventsEmitter.getDeviceId(deviceAddress)
        map.putString("deviceId", deviceId)
        // The engine reports whole percent and JavaScript receives a fraction: 45 becomes 0.45,
        // and 100 becomes 1.0.
        map.putDouble("percentComplete", progressPercentage.toDouble() / 100.0)
        reactModule.sendReactNativeEvent("onFileTransferProgress", map)
    }

    override fun onFirmwareUpdateProgress(deviceAddress: String, progressPercentage: UInt) {
        val map = Arguments.createMap()
        val deviceId = SystemBluetoothEventsEmitter.getDeviceId(deviceAddress)
        map.putString("deviceId", deviceId)
        map.putDouble("percentComplete", progressPercentage.toDouble() / 100.0)
        reactModule.sendReactNativeEvent("onFirmwareUpdateProgress", map)
    }

    override fun onJWTInvalidated() {
        Logger.critical("JWT is invalidated, informing the app")
        // No payload is attached; the app only learns that the token is no longer valid.
        reactModule.sendReactNativeEvent("onJWTInvalidated")
    }

    override fun onAutoTLFStatusChanged(deviceName: String, deviceAddress: String, autoTLFOff: Boolean) {
        val map = Arguments.createMap()
        // Only this flag is sent; deviceName and deviceAddress are not put in the map.
        map.putBoolean("autoTLFState", autoTLFOff)
        reactModule.sendReactNativeEvent("onAutoTLFStatusChanged", map)
    }
}
