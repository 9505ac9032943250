package com.pelteno.insider;

/**
 * Outcome of a stop or flush request. Exactly one of onSuccess, onFailure and onQueued is called,
 * then onComplete.
 */
interface StopCallback {

    void onComplete();

    void onSuccess();

    /**
     * The request was answered with an error, or got no answer and was not queued.
     */
    void onFailure();

    /**
     * The request got no answer and was kept in the request queue, which a later session start
     * sends again.
     */
    void onQueued();
}
