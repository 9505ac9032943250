package com.telnonex.system

/**
 * Thrown by the Bluetooth layer; carries the error that callers hand to their callbacks.
 */
class SystemBLEEngineException(val error: SystemBluetoothEngineError) : Exception(error.message)
