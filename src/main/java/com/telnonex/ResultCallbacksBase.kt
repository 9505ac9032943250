package com.telnonex

import com.telnonex.scd.EngineError
import com.telnonex.scd.ErrorPair
import com.telnonex.scd.suota.flex.FlexSuotaError
import com.telnonex.system.SystemBluetoothEngineError

/**
 * Base of the callbacks for asynchronously executed methods.
 * onError is called if the requested action could not be executed.
 */
abstract class ResultCallbacksBase {
    /**
     * Called when the requested action failed.
     *
     * @param error the propagated error
     */
    abstract fun onError(error: ErrorPair)

    /**
     * Wraps the error in an ErrorPair and forwards it to onError.
     *
     * @param error the propagated SystemBluetoothEngineError
     */
    fun onError(error: SystemBluetoothEngineError) {
        // Every overload funnels into the abstract onError(ErrorPair), so subclasses implement
        // only that one.
        onError(ErrorPair(error))
    }

    /**
     * Wraps the error in an ErrorPair and forwards it to onError.
     *
     * @param error the propagated FlexSuotaError
     */
    fun onError(error: FlexSuotaError) {
        onError(ErrorPair(error))
    }

    /**
     * Wraps the error in an ErrorPair and forwards it to onError.
     *
     * @param error the propagated error code
     * @param message the propagated error string
     */
    fun onError(error: EngineError, message: String) {
        // The code travels as its toString() text, in the same slot where the two-string overload
        // puts a class name.
        onError(ErrorPair(error.toString(), message))
    }

    /**
     * Backup onError function
     *
     * @param clazz the propagated error class name
     * @param message the propagated error string
     */
    fun onError(clazz: String, message: String) {
        // Fallback for errors that have no typed overload.
        onError(ErrorPair(clazz, message))
    }
}
