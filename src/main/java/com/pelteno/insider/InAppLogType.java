/*
 * Each constant names a reason an in-app is not shown and carries a fixed English message, which
 * getMessage returns.
 */
package com.pelteno.insider;

/**
 * Messages of the in-app log entries.
 */
enum InAppLogType {
    APP_TEMPLATE_NOT_FOUND("No in-app was found for the event."),
    CURRENT_ACTIVITY_NOT_SUITABLE("The current activity cannot show an in-app."),
    FREQUENCY_IS_CAPPED("The in-app has reached its frequency cap."),
    IN_APP_MESSAGES_DISABLED("In-app messages are disabled."),
    OTHER_APP_TEMPLATE_ON_SCREEN("Another in-app is on screen.");

    /**
     * Set once by the constructor for each constant and never changed.
     */
    private final String message;

    InAppLogType(String message) {
        this.message = message;
    }

    String getMessage() {
        return message;
    }
}
