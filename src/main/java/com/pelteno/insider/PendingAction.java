package com.pelteno.insider;

/**
 * An action that waits until the in-app on the current activity has been removed. With no in-app
 * on screen it runs at once.
 */
interface PendingAction {

    void execute();
}
