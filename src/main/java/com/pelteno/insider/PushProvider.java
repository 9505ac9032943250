package com.pelteno.insider;

/**
 * Push service that delivers the push token. NONE when neither Firebase nor Huawei is set up.
 */
enum PushProvider {
    GOOGLE, HUAWEI, NONE
}
