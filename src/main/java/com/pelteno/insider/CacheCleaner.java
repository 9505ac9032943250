package com.pelteno.insider;

/**
 * Drops data waiting to be sent: the request queue and the deferred tag events.
 */
class CacheCleaner {

    static void clear() {
        InsiderCore.pendingTagEvents.clear();
        PrefsHelper.getSharedPreferences(Insider.Instance.insiderCore.getContext(), QueueKey.INSIDER_QUEUE.getKey()).edit().clear().apply();
    }
}
