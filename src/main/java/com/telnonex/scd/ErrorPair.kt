/*
 * Holds an error's class label and message as two strings, built from any of several error types
 * so they can all be reported in one form.
 */
package com.telnonex.scd

import com.telnonex.scd.suota.flex.FlexSuotaError
import com.telnonex.scd.suota.rosti.RostiSuotaError
import com.telnonex.system.SystemBluetoothEngineError

class ErrorPair {
    val clazz: String
    val message: String

    constructor(clazz: String, message: String) {
        this.clazz = clazz
        this.message = message
    }

    constructor(error: SystemBluetoothEngineError) {
        this.clazz = error.toString()
        this.message = error.message
    }

    constructor(flexError: FlexSuotaError) {
        this.clazz = flexError.toString()
        this.message = flexError.message
    }

    constructor(rostiError: RostiSuotaError) {
        this.clazz = rostiError.toString()
        this.message = rostiError.message
    }

    constructor(error: EngineError, message: String) {
        // EngineError is an enum, so clazz becomes the constant name, for example
        // INVALID_COMMAND_FOR_CLASS.
        this.clazz = error.toString()
        this.message = message
    }

    override fun toString(): String {
        // Produces text shaped like "(Error Class: X | Error message: Y)".
        return "(Error Class: " + clazz + " | Error message: " + message + ")"
    }
}
