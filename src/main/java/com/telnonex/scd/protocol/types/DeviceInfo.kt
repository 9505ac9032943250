/*
 * Holds a device's identification fields and converts them to and from a string-keyed map. The
 * firmware version is flattened into one dotted string. fromResponseMap unwraps a response's
 * payload and fromMap parses it with the same keys and value types that asMap writes, so the two
 * round-trip. protocolVersion is open so a subclass can change how productDeviceType reads device
 * class 1.
 */
package com.telnonex.scd.protocol.types

import kotlin.text.toUByte

open class DeviceInfo(
    val deviceClass: UByte,
    val lssVersion: UByte,
    val odmEnum: UByte,
    val majorVersion: UByte,
    val minorVersion: UByte,
    val patchVersion: UByte,
    val bradetroDeviceModelNumber: String,
    val bradetroDeviceSerialNumber: String,
    val bradetroDeviceName: String,
    val bluetoothChipManufacturerId: String,
    val bluetoothChipModelNumber: String
) {
    /**
     * Read only by productDeviceType, where it decides what device class 1 means.
     */
    protected open val protocolVersion = 1u

    /**
     * Computed on each read, so it sees a subclass override of protocolVersion. Classes above 2
     * yield an empty string.
     */
    val productDeviceType: String get() =
        when(deviceClass.toInt()) {
            0 -> "lumispa2"
            1 ->  if(protocolVersion == 1u) "lumispa2" else "bodyio_medical"
            2 -> "bodyio_consumer"
            else -> ""
        }

    open fun asMap(): Map<String, Any> = mapOf(
        "deviceClass" to deviceClass.toInt(),
        "lssVersion" to lssVersion.toInt(),
        "odmCode" to odmEnum.toInt(),
        "bradetroDeviceFirmwareVersion" to "$majorVersion.$minorVersion.$patchVersion",
        "bradetroDeviceModelNumber" to bradetroDeviceModelNumber,
        "bradetroDeviceSerialNumber" to bradetroDeviceSerialNumber,
        "bradetroDeviceName" to bradetroDeviceName,
        "bluetoothChipManufacturerId" to bluetoothChipManufacturerId,
        "bluetoothChipModelNumber" to bluetoothChipModelNumber
    )

    companion object {
        @Suppress("UNCHECKED_CAST")
        private fun fromMap(map: Map<String, Any>): DeviceInfo {
            // Needs at least three dot-separated parts: fewer throw IndexOutOfBoundsException, and
            // extra parts are ignored.
            val firmwareVersionArray = (map["bradetroDeviceFirmwareVersion"] as String).split(".")

            // Int.toUByte keeps only the low 8 bits, so 256 becomes 0 and 300 becomes 44.
            val deviceClass = (map["deviceClass"] as Int).toUByte()

            val lssVersion = (map["lssVersion"] as Int).toUByte()

            val odmEnum = (map["odmCode"] as Int).toUByte()

            // String.toUByte throws NumberFormatException for anything that is not a decimal
            // number from 0 to 255.
            val majorVersion = firmwareVersionArray[0].toUByte()

            val minorVersion = firmwareVersionArray[1].toUByte()

            val patchVersion = firmwareVersionArray[2].toUByte()

            val bradetroDeviceModelNumber = map["bradetroDeviceModelNumber"] as String

            val bradetroDeviceSerialNumber = map["bradetroDeviceSerialNumber"] as String

            val bradetroDeviceName = map["bradetroDeviceName"] as String

            val bluetoothChipManufacturerId = map["bluetoothChipManufacturerId"] as String

            val bluetoothChipModelNumber = map["bluetoothChipModelNumber"] as String

            return DeviceInfo(
                deviceClass,
                lssVersion,
                odmEnum,
                majorVersion,
                minorVersion,
                patchVersion,
                bradetroDeviceModelNumber,
                bradetroDeviceSerialNumber,
                bradetroDeviceName,
                bluetoothChipManufacturerId,
                bluetoothChipModelNumber
            )
        }

        @Suppress("UNCHECKED_CAST")
        fun fromResponseMap(map: Map<String, Any>): DeviceInfo =
            fromMap(map["payload"] as Map<String, Any>)
    }
}
