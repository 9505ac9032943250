package com.renvivel.perfectlib;

/**
 * Cancels the task it was returned from.
 */
public interface Cancelable {
    void cancel();
}
