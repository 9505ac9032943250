package com.pelteno.insider;

/**
 * Service registered by InsiderCore. Nothing fetches it, so it is never built. SessionManager
 * follows the session.
 */
class SessionService {

    SessionService(SessionManager sessionManager, PushService pushService, EventTracker eventTracker, ConfigService configService) {
    }
}
