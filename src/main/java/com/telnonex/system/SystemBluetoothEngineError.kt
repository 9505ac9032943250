/*
 * A fixed list of Bluetooth failures, each pairing its entry name with a readable message;
 * SystemBLEEngineException wraps one and passes on its message. Renaming an entry changes the
 * class text that callers receive.
 */
package com.telnonex.system

/**
 * Bluetooth-level errors of the engine. The entry name becomes ErrorPair.clazz and the message its
 * text.
 */
enum class SystemBluetoothEngineError(val message: String) {
    NOT_INITIALIZED("Engine is not initialized. Call init() first"),
    NO_BLUETOOTH_ADAPTER("This device has no Bluetooth adapter"),
    BLUETOOTH_TURNED_OFF("Bluetooth adapter is turned off"),
    DEVICE_NOT_DISCOVERED("Device was not discovered by a scan and is not bonded"),
    DEVICE_NOT_CONNECTED("Device is not connected"),
    /**
     * The two connection entries tell apart a failure the stack reported and a connection attempt
     * that got no answer in time.
     */
    CONNECTION_ESTABLISHING_ERROR("Establishing the connection failed"),
    CONNECTION_ESTABLISHING_TIMEOUT("Establishing the connection timed out"),
    BONDING_PROCESS_ERROR("Bonding with the device failed"),
    DISCOVER_SERVICES_FAILURE("Discovering the device services failed"),
    NO_SUCH_SERVICE("The device has no such service"),
    NO_SUCH_CHARACTERISTIC("The device has no such characteristic"),
    CHARACTERISTIC_NOT_WRITABLE("The characteristic is not writable"),
    /**
     * Write failures are split by stage: starting the write, the result the write reports, and no
     * result within the wait.
     */
    CHARACTERISTIC_WRITE_INIT_FAIL("Starting the characteristic write failed"),
    CHARACTERISTIC_WRITE_FAIL("Writing to the characteristic failed"),
    CHARACTERISTIC_WRITE_TIMEOUT("No response to the characteristic write in time"),
    CHARACTERISTIC_DOES_NOT_NOTIFY("The characteristic supports neither notification nor indication"),
    CHARACTERISTIC_SUBSCRIBE_FAILED("Subscribing to the characteristic failed"),
    /**
     * Subscribing means writing the characteristic's descriptor, so its failures are split into
     * the write not starting and the write failing.
     */
    CHARACTERISTIC_SUBSCRIBE_DESCRIPTOR_WRITE_INIT_FAILED("Starting the subscription descriptor write failed"),
    CHARACTERISTIC_SUBSCRIBE_DESCRIPTOR_WRITE_FAILED("Writing the subscription descriptor failed"),
    CHARACTERISTIC_UNSUBSCRIBE_FAILED("Unsubscribing from the characteristic failed"),
    /**
     * Only these four words are accepted for a runtime option, and any other text gives this
     * error.
     */
    RUNTIME_OPTION_INVALID_VALUE("Runtime option value has to be 'true', 'yes', 'false' or 'no'")
}
