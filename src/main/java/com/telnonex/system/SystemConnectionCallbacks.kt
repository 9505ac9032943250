package com.telnonex.system

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt

/**
 * Link events of a connected device, installed once its connection has been set up.
 */
abstract class SystemConnectionCallbacks {
    abstract fun onReconnected(device: SystemBluetoothDevice, gatt: BluetoothGatt)

    abstract fun onDisconnected(device: BluetoothDevice)

    /**
     * The connection was ended by the local host, for example when a bond request was denied.
     */
    abstract fun onConnectionCancelled(device: BluetoothDevice)
}
