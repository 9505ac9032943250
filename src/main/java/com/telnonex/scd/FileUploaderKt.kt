/*
 * Gives each FileActionResult a readable message. FileUploader passes it to onError when the
 * device reports a failed start or chunk.
 */
@file:JvmName("FileUploaderKt")

package com.telnonex.scd

/**
 * The when has no else branch, so a new enum entry will not compile until it gets a message here.
 */
fun FileActionResult.description(): String {
    return when (this) {
        FileActionResult.SUCCESS -> "Success"
        FileActionResult.FILE_NOT_DELETED -> "File was not deleted"
        FileActionResult.FILE_NOT_FOUND -> "File not found"
        FileActionResult.NOT_ALLOWED -> "Operation not allowed"
        FileActionResult.NOT_ENOUGH_SPACE -> "Not enough space available"
        FileActionResult.INVALID_FILENAME -> "Invalid filename"
        FileActionResult.INVALID_FILE_HANDLE_TOKEN -> "Invalid file handle token"
        FileActionResult.INCOMPLETE_TRANSFER -> "Incomplete transfer"
        FileActionResult.INCOMPLETE_LIST -> "Incomplete list"
        FileActionResult.INVALID_EXTENSION -> "Invalid extension"
        FileActionResult.UNSUPPORTED_RESULT -> "Unsupported result"
    }
}
