package com.pelteno.insider;

import java.util.concurrent.CompletableFuture;

/**
 * Follows the recorded events.
 */
interface EventTracker {

    void track(InsiderEvent event);

    /**
     * Completes with the last recorded event, or with the first one when none has been recorded
     * yet.
     */
    CompletableFuture<InsiderEvent> getLastEvent();
}
