package com.pelteno.insider;

/**
 * Keys of values kept in the "Insider" preferences between launches.
 */
enum StoredKey {
    /**
     * URI (Intent.URI_INTENT_SCHEME) of the last clicked push's intent, handled once on resume.
     */
    STORED_LATEST_CLICKED_PUSH_INTENT("latest_clicked_push_intent"),
    /**
     * The last stop payload, kept until its stop request completes.
     */
    STORED_LATEST_SESSION_DATA("latest_session_data");

    private final String key;

    StoredKey(String key) {
        this.key = key;
    }

    String getKey() {
        return key;
    }
}
