package com.telnonex.scd

/**
 * An error that occurred during an Engine sequence.
 *
 */
enum class EngineError {
    /**
     * Each entry's name becomes ErrorPair.clazz through toString(), so renaming an entry changes
     * the error class string consumers receive.
     */
    COMMAND_PARSE_ERROR, //An error occured parsing a command about to be sent to the device
    COMMAND_RESPONSE_PARSE_ERROR, //An error occured parsing a response to a sent command
    COMMAND_EXECUTION_FAILED,  //A command reached the device but the device indicated an error in response
    REALTIME_DEVICE_EVENT_PARSE_ERROR, //An error occured trying to parse a realtime device event
    LOG_DEVICE_EVENT_PARSE_ERROR, //An error occured trying to parse a logged device event
    LOG_DEVICE_EVENT_AR_PARSE_ERROR, //An error occurred trying to parse the acknowledgement response
    FIRMWARE_UPDATE_IN_PROGRESS, //We tried to check for new firmware while a firmware update was in progress
    FIRMWARE_NOT_FOUND,
    NOT_VALID_BUILD_TYPE,
    NOT_VALID_REGION,
    NOT_VALID_ENVIRONMENT,
    JWT_TOKEN_NOT_SET,
    JWT_TOKEN_INVALID,
    HTTP_REQUEST_ERROR,
    FIRMWARE_MD5_DOESNT_MATCH,
    TELEMETRY_FILE_CREATION_ERROR,
    TELEMETRY_FILE_PARSE_ERROR,
    TELEMETRY_FILE_RENAME_ERROR,
    NORMAL_CONNECTION_TRY_TO_DFU_MODE_DEVICE,
    INVALID_COMMAND_FOR_PROTOCOL,
    /**
     * Thrown by BodyIODevice.sendCommand when a control command is not in the list for the
     * device's class.
     */
    INVALID_COMMAND_FOR_CLASS,
    TLF_IN_PROGRESS,
    DEVICE_NOT_FOUND,
    INVALID_TIMESTAMP,
    FILE_UPLOADER_ERROR,
}
