package com.pelteno.insider;

/**
 * Service type of consent handling, registered by InsiderCore. Nothing fetches it, so it has no
 * members.
 */
interface ConsentServiceApi {
}
