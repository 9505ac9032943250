package com.pelteno.insider;

/**
 * The registered ConsentServiceApi. Nothing fetches it, so it is never built.
 */
class ConsentService implements ConsentServiceApi {

    ConsentService(SessionManager sessionManager) {
    }
}
