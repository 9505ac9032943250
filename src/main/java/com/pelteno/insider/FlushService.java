package com.pelteno.insider;

/**
 * The registered FlushServiceApi. Nothing fetches it, so it is never built. FlushScheduler does
 * the flushing.
 */
class FlushService implements FlushServiceApi {

    FlushService(SessionManager sessionManager, EventTracker eventTracker, NetworkService networkService) {
    }
}
