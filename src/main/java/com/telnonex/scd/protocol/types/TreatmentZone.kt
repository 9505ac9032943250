package com.telnonex.scd.protocol.types

/**
 * Treatment zone data for log events.
 */
class TreatmentZone(
    val facialAreaBitMask: UInt,
    val completedDuration: UByte,
    val accelerationAlertTally: UByte,
    val pressureAlertTally: UByte,
    val noMovementTime: UByte,
    val noPressureTime: UByte
)
