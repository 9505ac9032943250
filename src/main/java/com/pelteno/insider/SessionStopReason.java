package com.pelteno.insider;

/**
 * Why a stop payload is built. The payload carries the name in lower case.
 */
enum SessionStopReason {
    SESSION_STOP_REQUEST_REASON_SESSION_STOP,
    SESSION_STOP_REQUEST_REASON_FLUSH,
    SESSION_STOP_REQUEST_REASON_LOGOUT
}
