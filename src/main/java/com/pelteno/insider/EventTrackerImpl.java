/*
 * The first track completes the pending future that early callers of getLastEvent already hold.
 * Each later track swaps in a new, already completed future.
 */
package com.pelteno.insider;

import java.util.concurrent.CompletableFuture;

/**
 * Keeps the last event, then lets the in-app service check it for triggers.
 */
class EventTrackerImpl implements EventTracker {

    private CompletableFuture<InsiderEvent> lastEvent = new CompletableFuture<>();

    @Override
    public void track(InsiderEvent event) {
        synchronized (this) {
            // complete returns false once the future is done. Callers holding the old future keep
            // seeing the old event.
            if (!lastEvent.complete(event)) {
                lastEvent = CompletableFuture.completedFuture(event);
            }
        }
        // Runs outside the lock, so the in-app service's handling does not hold up other track or
        // getLastEvent calls.
        ServiceRegistry.getInstance().getInAppService().onEvent(event);
    }

    @Override
    public synchronized CompletableFuture<InsiderEvent> getLastEvent() {
        return lastEvent;
    }
}
