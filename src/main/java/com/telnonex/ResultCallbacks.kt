package com.telnonex

/**
 * Callbacks for asynchronously executed methods that return no value.
 * onSuccess is called when the requested action was successfully executed. onError is called if the
 * requested action could not be executed.
 */
abstract class ResultCallbacks : ResultCallbacksBase() {
    /**
     * This method is called after successful execution of a command that did not return any value.
     */
    abstract fun onSuccess()
}
