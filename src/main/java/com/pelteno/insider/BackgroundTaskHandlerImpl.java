package com.pelteno.insider;

/**
 * The registered BackgroundTaskHandler. Nothing fetches it, so it is never built.
 */
class BackgroundTaskHandlerImpl implements BackgroundTaskHandler {
}
