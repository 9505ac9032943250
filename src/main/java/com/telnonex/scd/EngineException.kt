/*
 * Exception that carries an ErrorPair on every construction path, while engineError is set only by
 * the EngineError constructor and stays null for the other two.
 */
package com.telnonex.scd

import com.telnonex.system.SystemBluetoothEngineError

open class EngineException : Exception {
    val errorPair: ErrorPair
    var engineError: EngineError? = null

    constructor(error: EngineError, message: String) : super(message) {
        this.engineError = error
        this.errorPair = ErrorPair(error.toString(), message)
    }

    constructor(error: SystemBluetoothEngineError) : super(error.message) {
        this.errorPair = ErrorPair(error)
    }

    constructor(errorPair: ErrorPair) : super(errorPair.message) {
        this.errorPair = errorPair
    }
}
