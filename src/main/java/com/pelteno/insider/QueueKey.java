package com.pelteno.insider;

/**
 * Preference files of the SDK's request queues.
 */
enum QueueKey {
    INSIDER_QUEUE("insider_queue");

    private final String key;

    QueueKey(String key) {
        this.key = key;
    }

    String getKey() {
        return key;
    }
}
