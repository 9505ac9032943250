/*
 * Makes an EngineException that also carries the okhttp Response of the failed HTTP call; each
 * constructor mirrors an EngineException constructor and keeps the response.
 */
package com.telnonex.scd

import com.telnonex.system.SystemBluetoothEngineError

import okhttp3.Response

internal class WebException : EngineException {
    val response: Response

    constructor(errorPair: ErrorPair, response: Response) : super(errorPair) {
        this.response = response
    }

    constructor(error: EngineError, message: String, response: Response) : super(error, message) {
        this.response = response
    }

    constructor(error: SystemBluetoothEngineError, response: Response) : super(error) {
        this.response = response
    }
}
