/*
 * Covers the features outside the session core. These are message-center queries limited by dates
 * and a count, a push delivered to the messaging service and opened from its notification, a deep
 * link resolved through a redirect, and exceptions reported with the session stop. Each test
 * drives the SDK singleton after awaitSession. It reads the outcome from the backend's recorded
 * requests, the Robolectric shadows or the log.
 */
package com.pelteno.insider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Message center, pushes, deep links and exceptions. */
public class MessagesTest extends InsiderTestBase {

    @Test
    public void messageCenterGivesTheMessagesWithinTheDatesUpToTheLimit() throws Exception {
        // Dates in seconds: before the start, within, after the end, within, within but past the limit.
        for (long date : new long[]{86_399, 86_400, 172_801, 100_000, 172_800}) {
            // Three of these dates fall between day1 and day2 counted inclusively in seconds:
            // 86400, 100000 and 172800. The limit of 2 keeps the first two, which the asserts
            // check.
            backend.messages.add(new JSONObject().put("date", date).put("text", "at " + date));
        }
        awaitSession();
        AtomicReference<JSONArray> messages = new AtomicReference<>();
        // Date takes milliseconds, so day1 is 86 400 000 ms, matching the message date of 86 400
        // s, and day2 is twice that.
        Date day1 = new Date(86_400_000L);
        Date day2 = new Date(2 * 86_400_000L);
        // An end before the start is refused before any request.
        Insider.Instance.getMessageCenterData(day2, day1, 2, messages::set);
        Insider.Instance.getMessageCenterData(day1, day2, 2, messages::set);
        waitFor(() -> messages.get() != null);
        assertEquals(2, messages.get().length());
        assertEquals("at 86400", messages.get().getJSONObject(0).getString("text"));
        assertEquals("at 100000", messages.get().getJSONObject(1).getString("text"));
        // One /message/center request in all shows that the reversed call sent nothing.
        assertEquals(1, sent("/message/center").size());
    }

    @Test
    public void tappedPushIsTaggedAndOpensItsDeepLinkOnTheNextResume() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName main = new ComponentName(app, Activity.class);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registers a launcher activity so that opening the push has a main component to start.
        // The assert below expects exactly this component.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        awaitSession();
        // Delivers a data message straight to the service's handleIntent. It is expected to post a
        // notification with this title and keep the push id and deep link for the open.
        Robolectric.setupService(InsiderFirebaseMessagingService.class).handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("google.message_id", "m-1").putExtra("push_id", "p-42").putExtra("title", "Sale")
                .putExtra("message", "Today only").putExtra("deep_link", "vera://product/5"));
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        // Sending the content intent starts InsiderPushActivity, which is built from that started
        // intent. It is expected to launch the main activity and tag push_open with the push id.
        notification.contentIntent.send();
        Robolectric.buildActivity(InsiderPushActivity.class, shadowOf(app).getNextStartedActivity()).create();
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
        // The deep link is opened from the activity that comes to the front next, not from the
        // push activity.
        Activity activity = front();
        assertEquals(Uri.parse("vera://product/5"), shadowOf(activity).getNextStartedActivity().getData());
        leave();
        assertEquals("p-42", params(await("/session/stop", 1), "push_open").getString("push_id"));
    }

    @Test
    public void deepLinkIsResolvedThroughItsRedirectAndSent() throws Exception {
        awaitSession();
        front();
        // The target is URL-encoded into the to parameter of /link, which the backend is expected
        // to redirect to it. The SDK should follow the redirect, log universalLinkHasBeenSet and
        // send the final URL as universal_link.
        String target = backend.baseUrl() + "/app/product?id=5&isIns=1";
        Insider.Instance.handleDeepLink(new Intent(Intent.ACTION_VIEW,
                Uri.parse(backend.baseUrl() + "/link?to=" + URLEncoder.encode(target, StandardCharsets.UTF_8))));
        waitFor(() -> ShadowLog.getLogsForTag("Insider").stream().anyMatch(log -> log.msg.startsWith("universalLinkHasBeenSet")));
        leave();
        assertEquals(target, await("/session/stop", 1).optString("universal_link"));
    }

    @Test
    public void exceptionsGoOutWithTheSession() throws Exception {
        awaitSession();
        front();
        Insider.Instance.putException(new IllegalStateException("boom"));
        leave();
        // The stop body's exceptions are expected to hold the exception's class name and message
        // as text.
        assertTrue(await("/session/stop", 1).getJSONArray("exceptions").toString().contains("java.lang.IllegalStateException: boom"));
    }
}
