package com.telnonex.scd

/**
 * A Throwable, so NoFileToken can be thrown. FileAction errors are reported through onError by
 * their toString instead.
 */
sealed class FileUploaderError : Throwable() {
    // Thrown when a part is sent before a file token was received
    data object NoFileToken : FileUploaderError()

    // Error returned by the command response
    data class FileAction(val error: FileActionResult) : FileUploaderError()
}
