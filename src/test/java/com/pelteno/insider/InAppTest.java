/*
 * Tests what the session-start answer set in answers drives: in-app messages chosen by trigger
 * event, contents and passive variables read by name and type, and the geofence switch. Each
 * answer goes through answer, which keeps it in classAnswer, so the answers are restored for every
 * test in the class. A test waits for the session with awaitSession and brings an activity forward
 * with front. It then acts through the SDK singleton and calls leave, so that the session-stop
 * body can be awaited and checked. An in-app counts as shown when a TextView with its text is a
 * direct child of the activity's content view.
 */
package com.pelteno.insider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** What the session-start answer brings: in-app messages, optimized content and geofencing. */
public class InAppTest extends InsiderTestBase {

    @BeforeClass
    public static void answers() throws Exception {
        // Three in-apps, each matched by its trigger_event: 7 is for cart_view, 8 for wish_view
        // after a delay_ms of 1000, and 9 (variant 2) for promo_view. The tests pick which one
        // appears by tagging one of these events.
        answer("inapps", new JSONArray()
                .put(new JSONObject().put("inapp_id", 7).put("variant_id", 1).put("trigger_event", "cart_view").put("text", "Hello"))
                .put(new JSONObject().put("inapp_id", 8).put("variant_id", 1).put("trigger_event", "wish_view").put("text", "Later").put("delay_ms", 1000))
                .put(new JSONObject().put("inapp_id", 9).put("variant_id", 2).put("trigger_event", "promo_view").put("text", "Promo")));
        // The three contents use variant ids 3, 4 and 5, and the contents_received event is
        // expected to list exactly these. The passive variables below use 6, 7 and 8.
        answer("contents", new JSONArray()
                .put(new JSONObject().put("name", "banner").put("data_type", "string").put("value", "Summer").put("variant_id", 3))
                .put(new JSONObject().put("name", "slots").put("data_type", "integer").put("value", 4).put("variant_id", 4))
                .put(new JSONObject().put("name", "sale").put("data_type", "boolean").put("value", true).put("variant_id", 5)));
        answer("passive_variables", new JSONArray()
                .put(new JSONObject().put("name", "greeting").put("data_type", "string").put("value", "Hi there").put("variant_id", 6))
                .put(new JSONObject().put("name", "discount").put("data_type", "integer").put("value", 15).put("variant_id", 7))
                .put(new JSONObject().put("name", "dark").put("data_type", "boolean").put("value", true).put("variant_id", 8)));
        // Turns geofencing on through the answer. resetSdk sets SdkConfig.geofenceEnabled back to
        // false after each test.
        answer("geofence_enabled", true);
    }

    /** The in-app view with that text on the activity, or null. */
    private static TextView shown(Activity activity, String text) {
        // Only direct children of the content frame are searched. An in-app view nested deeper
        // inside it would read as not shown.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().equals(text)) {
                return (TextView) child;
            }
        }
        return null;
    }

    @Test
    public void inappIsShownOnTheCurrentActivityAndCanBeRemovedOrDisabled() throws Exception {
        // Set before the session starts. The in-app view is later expected to carry exactly this
        // Typeface instance, so the regular font must reach in-app text.
        Insider.Instance.setCustomRegularFont(Typeface.MONOSPACE);
        awaitSession();
        Activity activity = front();
        Insider.Instance.tagEvent("cart_view").build();
        // The in-app view is added on the main looper, so waitFor idles the looper until the view
        // appears instead of checking at once.
        waitFor(() -> shown(activity, "Hello") != null);
        assertSame(Typeface.MONOSPACE, shown(activity, "Hello").getTypeface());
        // Disabling is expected to remove the view at once and to store the shown in-app's id, 7,
        // as text in the blocked_inapps set of the Insider preferences.
        Insider.Instance.disableInapp();
        assertNull(shown(activity, "Hello"));
        assertEquals(Collections.singleton("7"), prefs("Insider").getStringSet("blocked_inapps", null));

        // In-app 9 is shown twice so that each removal call is tested: removeInapp with the
        // activity, then removeInapp without one.
        Insider.Instance.tagEvent("promo_view").build();
        waitFor(() -> shown(activity, "Promo") != null);
        Insider.Instance.removeInapp(activity);
        assertNull(shown(activity, "Promo"));
        Insider.Instance.tagEvent("promo_view").build();
        waitFor(() -> shown(activity, "Promo") != null);
        Insider.Instance.removeInapp();
        assertNull(shown(activity, "Promo"));
        leave();
        // The stop body records every display: 7 once and 9 twice makes three inapps entries in
        // display order. Entry 0 is therefore 7, and entry 2 is the second promo with variant 2.
        // displayed_inapps keeps the trigger event name.
        JSONObject stop = await("/session/stop", 1);
        assertEquals("cart_view", stop.getJSONArray("displayed_inapps").getJSONObject(0).getString("event_name"));
        JSONArray shown = stop.getJSONArray("inapps");
        assertEquals(3, shown.length());
        assertEquals(7, shown.getJSONObject(0).getInt("inapp_id"));
        assertEquals(2, shown.getJSONObject(2).getInt("variant_id"));
    }

    @Test
    public void inappTurnedOffBeforeItsDelayIsNotShown() throws Exception {
        awaitSession();
        Activity activity = front();
        Insider.Instance.tagEvent("wish_view").build();
        // Waits until the delayed in-app has put a task on the main looper, so the switch below
        // happens while its 1000 ms delay is pending.
        waitFor(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().compareTo(Duration.ZERO) > 0);
        // As a later answer with "inapp_enabled": false does.
        SdkConfig.inappEnabled = false;
        // Running one second fires the pending display. It is expected to read inappEnabled at
        // that moment and show nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shown(activity, "Later"));
        // With in-apps back on, in-app 7 still appears. The stop body is expected to list 8 under
        // disabled_inapps.
        SdkConfig.inappEnabled = true;
        Insider.Instance.tagEvent("cart_view").build();
        waitFor(() -> shown(activity, "Hello") != null);
        leave();
        assertEquals(8, await("/session/stop", 1).getJSONArray("disabled_inapps").getJSONObject(0).getInt("inapp_id"));
    }

    @Test
    public void optimizedContentComesFromTheAnswerAndItsViewsAreSent() throws Exception {
        awaitSession();
        front();
        // Each of these six reads asks for the type its answer entry has. Each is expected to
        // return the answer value and record one content_view.
        assertEquals("Summer", Insider.Instance.getContentString("banner", "Default", ContentOptimizerDataType.STRING));
        assertEquals(4, Insider.Instance.getContentInt("slots", 0, ContentOptimizerDataType.INTEGER));
        assertTrue(Insider.Instance.getContentBoolean("sale", false, ContentOptimizerDataType.BOOLEAN));
        assertEquals("Hi there", Insider.Instance.getOptimizedString("greeting", "Hello", ContentOptimizerDataType.STRING));
        assertEquals(15, Insider.Instance.getOptimizedInt("discount", 0, ContentOptimizerDataType.INTEGER));
        assertTrue(Insider.Instance.getOptimizedBoolean("dark", false, ContentOptimizerDataType.BOOLEAN));
        // A missing name or another type gives the fallback, and no view.
        assertEquals("Default", Insider.Instance.getContentString("slots", "Default", ContentOptimizerDataType.STRING));
        // A name found in neither list gives the fallback, as the wrong-type read above does.
        // Neither read adds to the content_view count.
        assertEquals(3, Insider.Instance.getOptimizedInt("missing", 3, ContentOptimizerDataType.INTEGER));
        leave();
        JSONObject stop = await("/session/stop", 1);
        List<String> names = names(stop);
        // Six content_view events, one for each matching read above.
        assertEquals(6, Collections.frequency(names, "content_view"));
        // Only the contents list's variant ids appear here, in answer order: 3, 4 and 5, not the
        // passive variables' 6, 7 and 8.
        assertEquals("[3,4,5]", params(stop, "contents_received").getJSONArray("variant_ids").toString());
    }

    @Test
    public void geofenceAsksForLocationThenStarts() throws Exception {
        awaitSession();
        Activity activity = front();
        Insider.Instance.startGeofence();
        // Without fine location permission, the first call asks the front activity for it and
        // leaves the geofence off.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(InsiderGeofence.isGeofenceStarted());
        // Once the permission is granted, the same call starts the geofence without asking again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Insider.Instance.startGeofence();
        assertTrue(InsiderGeofence.isGeofenceStarted());
    }
}
