package com.telnonex

/**
 * Callbacks for asynchronously executed methods that return a value.
 * onSuccess is called when the requested action was successfully executed or
 * onError is called if the requested action could not be executed.
 */
abstract class ResultPayloadCallbacks<T> : ResultCallbacksBase() {
    /**
     * This method is called after successful execution of a command that returns a value.
     *
     * @param returnValue The value returned from the command.
     */
    abstract fun onSuccess(returnValue: T)
}
