package com.pelteno.insider;

/**
 * Why a session-start request is sent. The start payload carries the name in lower case.
 */
enum SessionStartReason {
    SESSION_START_REQUEST_REASON_SESSION_START,
    SESSION_START_REQUEST_REASON_FLUSH,
    SESSION_START_REQUEST_REASON_LOGOUT,
    SESSION_START_REQUEST_REASON_PARTNER_NAME_CHANGE
}
