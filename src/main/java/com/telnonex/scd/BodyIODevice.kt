/*
 * Prepares commands for Body iO hardware before handing them to the inherited send path. Every
 * command passing through sendCommand is first stamped with protocol version 2. Control commands
 * are then checked against a per-class allow list held in the companion object. A log flush
 * request stores its requested count in inherited state. Only then does control reach
 * EngineDevice.sendCommand, so a rejected command is never sent.
 */
package com.telnonex.scd

import com.telnonex.CommandSendCallbacks
import com.telnonex.Logger
import com.telnonex.scd.protocol.ConfigPacketNameId
import com.telnonex.scd.protocol.ControlPacketNameId
import com.telnonex.scd.protocol.OutgoingPacket
import com.telnonex.scd.protocol.PacketTypeId
import com.telnonex.scd.telemetry.TelemetryManager
import com.telnonex.system.SystemBluetoothDevice
import com.telnonex.utils.CommandMapCreator
import com.telnonex.utils.Utils

class BodyIODevice(
    val systemDevice2: SystemBluetoothDevice,
    val engineEventsEmitter2: EngineEventsEmitter,
    val telemetryManager2: TelemetryManager,
    val commandMapCreator2: CommandMapCreator,
    val dfuMode2: Boolean = false
) : EngineDevice(systemDevice2, engineEventsEmitter2, telemetryManager2, commandMapCreator2, dfuMode2) {
    /**
     * Throws EngineException instead of sending when a control command is outside its device
     * class's list. The check is skipped while getDeviceInfo() or its deviceClass is null, so
     * commands sent before device info is known are not filtered.
     */
    override fun sendCommand(command: OutgoingPacket, timeoutMS: ULong, callbacks: CommandSendCallbacks) {
        Logger.trace("BodyIODevice::sendCommand()")
        command.protocolVersion = 2
        // Control commands are restricted to the set allowed for the connected device's class
        getDeviceInfo()?.deviceClass?.let { deviceClass ->
            if (command.packetTypeId == PacketTypeId.CONTROL_COMMAND) {
                // Class 1 selects the class-1 list, and any other class value, such as 0 or 2,
                // falls through to the class-2 list.
                val validCommandsList = when (deviceClass) {
                    1.toUByte() -> VALID_CLASS_1_CONTROL_COMMANDS.toList()
                    else -> VALID_CLASS_2_CONTROL_COMMANDS.toList()
                }

                // Membership is compared on the raw name id narrowed to Byte, matching the Byte
                // codes stored in the lists.
                if (!validCommandsList.contains(command.rawPacketNameId.toByte())) {
                    throw EngineException(EngineError.INVALID_COMMAND_FOR_CLASS, "Command ${command.controlPacketNameId?.toString()} is not valid for class $deviceClass devices")
                }
            }
        }
        if (command.packetTypeId == PacketTypeId.CONFIGURATION_COMMAND && command.rawPacketNameId.toByte() == ConfigPacketNameId.TRIGGER_LOG_FLUSH.code) {
            // Reads the unsigned 16-bit field at byte offset 8 of the raw packet, widened to UInt,
            // into the inherited logFlushRequestCount before the command is sent.
            logFlushRequestCount = Utils.readUShortFromBytes(command.rawBytes, 8).toUInt()
        }
        super.sendCommand(command, timeoutMS, callbacks)
    }

    companion object {
        /**
         * Control command codes allowed for class 1 devices, compared against rawPacketNameId in
         * sendCommand.
         */
        val VALID_CLASS_1_CONTROL_COMMANDS = byteArrayOf(
            ControlPacketNameId.STOP_TREATMENT.code,
            ControlPacketNameId.TOGGLE_REALTIME_DEVICE_ALERT.code,
            ControlPacketNameId.SOFT_RESET_DEVICE.code,
            ControlPacketNameId.HARD_RESET_DEVICE.code,
            ControlPacketNameId.TRIGGER_REALTIME_DEVICE_ALERT.code,
            ControlPacketNameId.START_BIBD_TREATMENT.code,
            ControlPacketNameId.ERASE_ALL_BUT_AUDIO.code,
            ControlPacketNameId.ERASE_AND_FORMAT.code,
            ControlPacketNameId.STOP_SOUND.code,
            ControlPacketNameId.PLAY_SOUND.code
        )

        val VALID_CLASS_2_CONTROL_COMMANDS = byteArrayOf(
            ControlPacketNameId.STOP_TREATMENT.code,
            ControlPacketNameId.TOGGLE_REALTIME_DEVICE_ALERT.code,
            ControlPacketNameId.SOFT_RESET_DEVICE.code,
            ControlPacketNameId.HARD_RESET_DEVICE.code,
            ControlPacketNameId.TRIGGER_REALTIME_DEVICE_ALERT.code,
            ControlPacketNameId.START_BIBD_TREATMENT.code,
            ControlPacketNameId.ERASE_ALL_BUT_AUDIO.code,
            ControlPacketNameId.ERASE_AND_FORMAT.code,
            ControlPacketNameId.STOP_SOUND.code,
            ControlPacketNameId.PLAY_SOUND.code)

        private const val DEVICE_INFO_GET_FOR_TELEMETRY_TIMEOUT_MS: Long = 10000
        private const val EVENT_RESPONSE_WRITE_TIMEOUT_MS: Long = 10000
        val DFU_MODE_DEVICE_NAME = "Body iO"
    }
}
