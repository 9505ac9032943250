package com.pelteno.insider;

/**
 * Shared in-app state.
 */
class InAppState {

    /**
     * Raised when an in-app is chosen for display, lowered when it is removed or turns out not to
     * be shown. While raised, other in-apps are rejected.
     */
    static volatile boolean isInappOnScreen = false;
}
