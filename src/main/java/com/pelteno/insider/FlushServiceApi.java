package com.pelteno.insider;

/**
 * Service type of flushing, registered by InsiderCore. Nothing fetches it, so it has no members.
 */
interface FlushServiceApi {
}
