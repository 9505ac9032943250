/*
 * Makes a LumiSpa device that stamps protocol version 1 on every outgoing packet and rejects
 * control commands outside its allow-list before handing them to EngineDevice. Packets of other
 * types pass through without the list check.
 */
package com.telnonex.scd

import com.telnonex.CommandSendCallbacks
import com.telnonex.Logger
import com.telnonex.scd.protocol.ControlPacketNameId
import com.telnonex.scd.protocol.OutgoingPacket
import com.telnonex.scd.protocol.PacketTypeId
import com.telnonex.scd.telemetry.TelemetryManager
import com.telnonex.system.SystemBluetoothDevice
import com.telnonex.utils.CommandMapCreator

internal class LumiSpaDevice(
    val systemDevice2: SystemBluetoothDevice,
    val engineEventsEmitter2: EngineEventsEmitter,
    val telemetryManager2: TelemetryManager,
    val commandMapCreator2: CommandMapCreator,
    val dfuMode2: Boolean = false,
) : EngineDevice(systemDevice2, engineEventsEmitter2, telemetryManager2, commandMapCreator2, dfuMode2) {
    companion object {
        val DFU_MODE_DEVICE_NAME = "LumiSpa"

        /**
         * Both timeouts are 10,000 ms, which is 10 seconds.
         */
        private const val EVENT_RESPONSE_WRITE_TIMEOUT_MS: Long = 10_000

        private const val DEVICE_INFO_GET_FOR_TELEMETRY_TIMEOUT_MS: Long = 10_000

        /**
         * Checked against rawPacketNameId converted to a byte, so a control packet whose id is not
         * one of these nine codes is refused.
         */
        val VALID_CONTROL_COMMANDS = byteArrayOf(
            ControlPacketNameId.START_TREATMENT_SLOT.code,
            ControlPacketNameId.START_DEFINED_TREATMENT.code,
            ControlPacketNameId.PAUSE_RESUME_TREATMENT.code,
            ControlPacketNameId.STOP_TREATMENT.code,
            ControlPacketNameId.TOGGLE_REALTIME_DEVICE_ALERT.code,
            ControlPacketNameId.SOFT_RESET_DEVICE.code,
            ControlPacketNameId.HARD_RESET_DEVICE.code,
            ControlPacketNameId.TRIGGER_REALTIME_DEVICE_ALERT.code,
            ControlPacketNameId.SELECT_HARDWARE_TREATMENT_SLOT.code
        )
    }

    override fun sendCommand(command: OutgoingPacket, timeoutMS: ULong, callbacks: CommandSendCallbacks) {
        Logger.trace("LumiSpaDevice::sendCommand()")
        // This mutates the caller's packet, so protocolVersion is still 1 afterwards, even when
        // the command is then rejected.
        command.protocolVersion = 1
        if (command.packetTypeId == PacketTypeId.CONTROL_COMMAND && VALID_CONTROL_COMMANDS.contains(
                command.rawPacketNameId.toByte()
            ).not()
        ) {
            // The exception is thrown synchronously, so nothing is sent and the callbacks are
            // never called.
            throw EngineException(
                EngineError.INVALID_COMMAND_FOR_CLASS,
                "Command ${command.controlPacketNameId} is not valid for LumiSpa devices"
            )
        }
        super.sendCommand(command, timeoutMS, callbacks)
    }
}
