package com.pelteno.insider;

/**
 * Receives the Insider ID of an identity answer. It is an empty string when the request failed or
 * the answer carried no ID.
 */
interface IdentityCallback {

    void onResult(String insiderId);
}
