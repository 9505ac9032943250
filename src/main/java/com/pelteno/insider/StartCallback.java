package com.pelteno.insider;

/**
 * Outcome of a session-start request: onSuccess or onFailure, then onComplete.
 */
interface StartCallback {

    void onSuccess();

    void onFailure();

    void onComplete();
}
