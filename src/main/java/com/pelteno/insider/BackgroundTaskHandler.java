package com.pelteno.insider;

/**
 * Service type of background tasks, registered by InsiderCore. Nothing fetches it, so it has no
 * members.
 */
interface BackgroundTaskHandler {
}
