package com.pelteno.insider;

/**
 * Service type of reporting, registered by InsiderCore. Nothing fetches it, so it has no members.
 */
interface Reporter {
}
