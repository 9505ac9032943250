package com.renvivel.common.concurrent;

/**
 * The thread a callback is called on.
 */
public enum CallingThread {
    /**
     * Whichever thread calls.
     */
    ANY,
    MAIN
}
