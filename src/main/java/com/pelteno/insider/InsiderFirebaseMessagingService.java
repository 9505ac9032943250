/*
 * Turns Firebase data messages that carry a push ID into notifications on one channel, and copies
 * every data entry onto the tap intent; any failure goes to Insider.putException.
 */
package com.pelteno.insider;

import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Shows Insider pushes. A message whose data carries a "push_id" (with "title", "message" and an
 * optional "deep_link") becomes a notification whose tap opens InsiderPushActivity with that data
 * as extras. Other messages are left alone.
 */
public class InsiderFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Channel ID shared by every Insider notification, created before each notify.
     */
    private static final String CHANNEL_ID = "insider";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            Map<String, String> data = message.getData();
            String pushId = data.get("push_id");
            if (JsonUtils.isNullOrEmpty(pushId)) {
                return;
            }
            Intent intent = new Intent(this, InsiderPushActivity.class);
            // Every data entry, push_id included, becomes a string extra, so InsiderPushActivity
            // stores the whole push.
            for (Map.Entry<String, String> entry : data.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
            // One notification, and one tap intent, per push.
            int id = pushId.hashCode();
            NotificationManagerCompat manager = NotificationManagerCompat.from(this);
            // Creating a channel that already exists keeps its importance, so doing this for each
            // push just makes sure the channel exists before notify.
            manager.createNotificationChannel(new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT).setName("Insider").build());
            // The same id serves as notification ID and PendingIntent request code, so
            // FLAG_UPDATE_CURRENT refreshes the extras of that push's earlier intent; apps
            // targeting Android 12 need FLAG_IMMUTABLE or FLAG_MUTABLE.
            manager.notify(id, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(getApplicationInfo().icon)
                    .setContentTitle(data.get("title"))
                    .setContentText(data.get("message"))
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .build());
            InsiderLogger.logInfo("push", "Push notification is shown.", "{ 'push_id': '" + pushId + "' }", "InsiderFirebaseMessagingService-onMessageReceived");
        } catch (Exception e) {
            // The service can run when init has not, and then putException only logs to logcat.
            Insider.Instance.putException(e);
        }
    }
}
