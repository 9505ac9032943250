/*
 * Hands a clicked push's deep link to whichever activity takes a VIEW intent for it.
 */
package com.pelteno.insider;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the deep link of a clicked push (its "deep_link" extra) from the current activity.
 */
class NotificationIntentHandler {

    static void handle(Intent intent, Activity activity) {
        String link = intent.getStringExtra("deep_link");
        // With no link, or an empty one, nothing opens and the push is not marked handled.
        if (JsonUtils.isNullOrEmpty(link)) {
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            // Raised only after the start succeeds, so a link that no activity takes is logged and
            // never counted as handled.
            SdkConfig.pushHandled = true;
        } catch (ActivityNotFoundException e) {
            InsiderLogger.logError("push", "No activity opens the push's deep link.", "{ 'deep_link': '" + link + "' }", "NotificationIntentHandler-handle");
        }
    }
}
