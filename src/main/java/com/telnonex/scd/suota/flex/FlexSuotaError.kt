/*
 * Error codes with readable messages for the Flex OTA flow. FlexDeviceScanner raises
 * CANNOT_PERFORM_SCAN when the scan fails and SCAN_TIMEOUT_REACHED when no device is found in
 * time.
 */
package com.telnonex.scd.suota.flex

enum class FlexSuotaError(val message: String) {
    CANNOT_PERFORM_SCAN("Starting bluetooth scan after device reboot failed"),
    /**
     * The message embeds the scanner's constant, so it reads "Timeout: 30000ms" and follows any
     * change to that value.
     */
    SCAN_TIMEOUT_REACHED("Timeout fot looking for device after reboot failed. Timeout: ${FlexDeviceScanner.SCAN_TIMEOUT_MS}ms"),
    REBOOT_DISCONNECTION_ERROR("Session closing before searching for rebooted device failed"),
    CONNECTION_FAILED("Connection to OTA rebooted device failed"),
    DISCOVERY_FAILED("Discovering services and characteristics from OTA rebooted device failed"),
    RESET_CHARACTERISTIC_NOT_DISCOVERED("Characteristic for STM Reset for OTA not found in already discovered characteristics"),
    CANNOT_WRITE_TO_RESET_CHARACTERISTIC("Writing to STM Reset for OTA characteristic was unsuccessful"),
    BASE_ADDRESS_CHARACTERISTIC_NOT_DISCOVERED("Characteristic for STM OTA Base Address not found in already discovered characteristics"),
    WRITING_BASE_ADDRESS_FAILED("Writing to base address characteristic failed"),
    REBOOT_INDICATOR_CHARACTER_SUBSCRIBE_FAILED("Subscribe to reboot indicator characteristic failed"),
    RAW_DATA_CHARACTERISTIC_NOT_DISCOVERED("Characteristic for STM OTA Raw data writing not found in already discovered characteristics"),
    WRITING_RAW_DATA_FAILED("Writing to raw data characteristic failed"),
    REBOOT_INDICATOR_UNEXPECTED_VALUE("Reboot indication characteristic returned unexpected value different from 0x01"),
    FINISH_COMMAND_SENDING_FAILED("Error during sending finish firmware update command")
}
