/*
 * Maps result codes 0 to 9 to named file operation outcomes, and 255 to UNSUPPORTED_RESULT.
 */
package com.telnonex.scd

enum class FileActionResult(
    val rawValue: UByte
) {
    SUCCESS(0u),
    FILE_NOT_DELETED(1u),
    FILE_NOT_FOUND(2u),
    NOT_ALLOWED(3u),
    NOT_ENOUGH_SPACE(4u),
    INVALID_FILENAME(5u),
    INVALID_FILE_HANDLE_TOKEN(6u),
    INCOMPLETE_TRANSFER(7u),
    INCOMPLETE_LIST(8u),
    INVALID_EXTENSION(9u),
    UNSUPPORTED_RESULT(255u)
}
