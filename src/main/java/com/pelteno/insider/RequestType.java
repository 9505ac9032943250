package com.pelteno.insider;

/**
 * Kind of an SDK request. A queued request is stored under a key that starts with its type.
 */
enum RequestType {
    START, STOP, FLUSH, GDPR_GET, CONSENT, IDENTITY, MESSAGE_CENTER, RECOMMENDATION, LOGS
}
