package com.renvivel.perfectlib;

/**
 * A message of a task's outcome.
 */
final class SimpleMessage {
    final String message;

    SimpleMessage(String message) {
        this.message = message;
    }
}
