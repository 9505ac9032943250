package com.pelteno.insider;

/**
 * Preference keys and fixed names shared by the SDK's classes.
 */
class PrefKeys {

    /**
     * JSON object of the identifiers last sent for identity, kept to resend them later.
     */
    static final String SAVED_IDENTIFIERS = "saved_identifiers";
    /**
     * Present while an identity request has not been confirmed.
     */
    static final String IDENTITY_REQUEST_PENDING = "identity_request_pending";
    static final String PARTNER_NAME = "partner_name";
    /**
     * JSON object of the user's attributes ("Insider" preferences).
     */
    static final String USER_DATA = "user_data";
    /**
     * Backup of flushed events and purchases until the flush outcome is known ("InsiderCache"
     * preferences).
     */
    static final String CACHED_DATA = "cached_data";
    static final String SESSION_START_EVENT = "session_start";
    static final String FLUSH_EVENT = "session_flush";
    static final String INAPP_ACTIVITY = "InsiderInappActivity";
    static final String INTERNAL_BROWSER_ACTIVITY = "InsiderInternalBrowserActivity";
    static final String INAPP_ACTIVITY_CLASS = "com.pelteno.insider." + INAPP_ACTIVITY;
}
