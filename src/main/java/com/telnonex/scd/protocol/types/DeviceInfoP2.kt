/*
 * Extends DeviceInfo for protocol version 2, adding a bootloader version and a batch number and
 * fixing lssVersion at 0. asMap leaves out lssVersion and adds the bootloader version and batch
 * number keys, and this class's fromMap reads exactly that key set. Overriding protocolVersion
 * makes the inherited productDeviceType report device class 1 as "bodyio_medical". fromResponseMap
 * is declared to return DeviceInfo though it builds a DeviceInfoP2, so reaching the boot fields
 * needs a cast.
 */
package com.telnonex.scd.protocol.types

import kotlin.text.toUByte

/**
 * lssVersion is not a constructor parameter; the base always receives 0u.
 */
class DeviceInfoP2(
    devClass: UByte,
    odm: UByte,
    majVer: UByte,
    minVer: UByte,
    patVer: UByte,
    modelNum: String,
    serialNum: String,
    name: String,
    mfrId: String,
    mfrModelNum: String,
    val bootMajorVersion: UByte,
    val bootMinorVersion: UByte,
    val bootPatchVersion: UByte,
    val bradetroDeviceBatchNumber: String
) : DeviceInfo(
    deviceClass = devClass,
    lssVersion = 0u,
    odmEnum = odm,
    majorVersion = majVer,
    minorVersion = minVer,
    patchVersion = patVer,
    bradetroDeviceModelNumber = modelNum,
    bradetroDeviceSerialNumber = serialNum,
    bradetroDeviceName = name,
    bluetoothChipManufacturerId = mfrId,
    bluetoothChipModelNumber = mfrModelNum,

    ) {
    /**
     * productDeviceType is a getter, so it reads this value after construction, and class 1 maps
     * to "bodyio_medical" rather than "lumispa2".
     */
    override val protocolVersion = 2u

    /**
     * There is no lssVersion key here, so DeviceInfo.fromMap's Int cast would fail on this output;
     * parse it with this class's fromResponseMap instead.
     */
    override fun asMap(): Map<String, Any> = mapOf(
        "deviceClass" to deviceClass.toInt(),
        "odmCode" to odmEnum.toInt(),
        "bradetroDeviceFirmwareVersion" to "$majorVersion.$minorVersion.$patchVersion",
        "bradetroDeviceBootloaderVersion" to "$bootMajorVersion.$bootMinorVersion.$bootPatchVersion",
        "bradetroDeviceModelNumber" to bradetroDeviceModelNumber,
        "bradetroDeviceSerialNumber" to bradetroDeviceSerialNumber,
        "bradetroDeviceBatchNumber" to bradetroDeviceBatchNumber,
        "bradetroDeviceName" to bradetroDeviceName,
        "bluetoothChipManufacturerId" to bluetoothChipManufacturerId,
        "bluetoothChipModelNumber" to bluetoothChipModelNumber
    )

    companion object {
        @Suppress("UNCHECKED_CAST")
        private fun fromMap(map: Map<String, Any>): DeviceInfo {
            val firmwareVersionArray = (map["bradetroDeviceFirmwareVersion"] as String).split(".")
            // Follows the same rules as the firmware string: it needs three parts, each a decimal
            // number from 0 to 255, or indexing and toUByte throw.
            val bootloaderVersionArray = (map["bradetroDeviceBootloaderVersion"] as String).split(".")

            // Narrowed with Int.toUByte, which keeps only the low 8 bits.
            val deviceClass = (map["deviceClass"] as Int).toUByte()

            val odmEnum = (map["odmCode"] as Int).toUByte()

            val majorVersion = firmwareVersionArray[0].toUByte()

            val minorVersion = firmwareVersionArray[1].toUByte()

            val patchVersion = firmwareVersionArray[2].toUByte()

            val bradetroDeviceModelNumber = map["bradetroDeviceModelNumber"] as String

            val bradetroDeviceSerialNumber = map["bradetroDeviceSerialNumber"] as String

            val bradetroDeviceName = map["bradetroDeviceName"] as String

            val bluetoothChipManufacturerId = map["bluetoothChipManufacturerId"] as String

            val bluetoothChipModelNumber = map["bluetoothChipModelNumber"] as String

            // Indices 0 to 2 of the bootloader string become the major, minor and patch boot
            // fields.
            val bootMajorVersion = bootloaderVersionArray[0].toUByte()

            val bootMinorVersion = bootloaderVersionArray[1].toUByte()

            val bootPatchVersion = bootloaderVersionArray[2].toUByte()

            val bradetroDeviceBatchNumber = map["bradetroDeviceBatchNumber"] as String

            // lssVersion is not passed, so a parsed instance also holds 0u, whatever the map
            // contained.
            return DeviceInfoP2(
                devClass = deviceClass,
                odm = odmEnum,
                majVer = majorVersion,
                minVer = minorVersion,
                patVer = patchVersion,
                modelNum = bradetroDeviceModelNumber,
                serialNum = bradetroDeviceSerialNumber,
                name = bradetroDeviceName,
                mfrId = bluetoothChipManufacturerId,
                mfrModelNum = bluetoothChipModelNumber,
                bootMajorVersion = bootMajorVersion,
                bootMinorVersion = bootMinorVersion,
                bootPatchVersion = bootPatchVersion,
                bradetroDeviceBatchNumber = bradetroDeviceBatchNumber
            )
        }

        @Suppress("UNCHECKED_CAST")
        fun fromResponseMap(map: Map<String, Any>): DeviceInfo = fromMap(map["payload"] as Map<String, Any>)
    }
}
