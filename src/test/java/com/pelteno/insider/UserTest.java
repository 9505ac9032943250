/*
 * Tests the user side of the SDK. This covers identifiers, attributes and user data sent with the
 * session stop, clearing of session data and of the request queue, and push token, device and
 * intent fields. It also covers login and logout with their insider ids, a logout refused while
 * the previous stop is pending, and a partner-name change. Most tests set data between front and
 * leave and then read the first /session/stop body. Login, logout and a partner change each cause
 * their own stop or start requests, which are awaited by their index.
 */
package com.pelteno.insider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The user: identity, login and logout, partner, push token and device data. */
public class UserTest extends InsiderTestBase {

    @Test
    public void userDataGoesOutWithTheSession() throws Exception {
        awaitSession();
        // The insider id the SDK reports is the one its first start request carried.
        assertEquals(sent("/session/start").get(0).getString("insider_id"), Insider.Instance.getInsiderID());
        front();
        Insider.Instance.setUserIdentifiers(Collections.singletonMap("uuid", "u-1"));
        ConcurrentHashMap<String, Object> attributes = new ConcurrentHashMap<>();
        attributes.put("age", 31);
        Insider.Instance.syncUserAttributes(attributes);
        Insider.Instance.syncUserData("user-data");
        Insider.Instance.syncPartnerData("partner-data");
        // Both track calls are expected to appear as custom events, user_action and
        // session_action.
        Insider.Instance.trackUserAction();
        Insider.Instance.trackSessionAction();
        leave();

        JSONObject stop = await("/session/stop", 1);
        assertEquals("u-1", stop.getJSONObject("user_identifiers").getString("uuid"));
        assertEquals(31, stop.getJSONObject("user_attributes").getInt("age"));
        assertEquals("user-data", params(stop, "user_data").getString("value"));
        assertEquals("partner-data", params(stop, "partner_data").getString("value"));
        assertTrue(names(stop).containsAll(Arrays.asList("user_action", "session_action")));
    }

    @Test
    public void clearingDropsTheSessionDataAndTheQueue() throws Exception {
        awaitSession();
        front();
        Insider.Instance.tagEvent("dropped").build();
        // Clearing drops dropped from the running session. The entry put into insider_queue then
        // checks that clearPendingData empties the queue.
        Insider.Instance.clearSessionDataAll();
        prefs("insider_queue").edit().putString("STOP-1", "{}").commit();
        Insider.Instance.clearPendingData();
        assertTrue(prefs("insider_queue").getAll().isEmpty());
        // Events tagged after clearing still go out with the stop.
        Insider.Instance.tagEvent("kept").build();
        leave();
        List<String> names = names(await("/session/stop", 1));
        assertTrue(names.contains("kept"));
        assertFalse(names.contains("dropped"));
    }

    @Test
    public void pushTokenDeviceDataAndIntentsGoOutWithTheSession() throws Exception {
        awaitSession();
        front();
        // Only token-123 is expected in the stop body, so ab and BLACKLISTED, set before and after
        // it, must both be refused.
        Insider.Instance.setPushToken("ab");
        Insider.Instance.setPushToken("token-123");
        Insider.Instance.setPushToken("BLACKLISTED");
        Insider.Instance.enableIpCollection(true);
        Insider.Instance.enableCarrierCollection(true);
        Insider.Instance.enableLocationCollection(true);
        // Location collection also needs the fine location permission and a last known network
        // fix. The device block is expected to carry that fix's latitude, 41.0.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(41.0);
        location.setLongitude(29.0);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        // Only the intent whose URL is on the given host is expected in intents. The second
        // intent's host differs, so it is dropped.
        Insider.Instance.trackIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/p/1")), "shop.example");
        Insider.Instance.trackIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/p/2")), "shop.example");
        leave();
        JSONObject stop = await("/session/stop", 1);
        assertEquals("token-123", stop.getString("push_token"));
        assertTrue(stop.getJSONObject("device").getBoolean("collect_ip"));
        assertTrue(stop.getJSONObject("device").has("carrier"));
        assertEquals(41.0, stop.getJSONObject("device").getDouble("latitude"), 0);
        // JSONArray.toString escapes slashes as backslash-slash, which is why the expected text
        // contains backslashes.
        assertEquals("[\"https:\\/\\/shop.example\\/p\\/1\"]", stop.getJSONArray("intents").toString());
    }

    @Test
    public void loginFindsTheUsersIdAndLogoutStartsAnew() throws Exception {
        awaitSession();
        List<String> ids = new CopyOnWriteArrayList<>();
        Insider.Instance.login(new InsiderIdentifiers().addEmail("ada@example.com").addCustomIdentifier("tier", "gold"), ids::add);
        waitFor(() -> ids.size() == 1);
        // The expected id is a name-based UUID (type 3, MD5) of the identifiers' map text,
        // upper-cased. In that map an email is keyed em and a custom identifier c_ plus its key.
        // The TreeMap sorts c_tier before em.
        Map<String, Object> sorted = new TreeMap<>();
        sorted.put("c_tier", "gold");
        sorted.put("em", "ada@example.com");
        String expected = UUID.nameUUIDFromBytes(sorted.toString().getBytes(StandardCharsets.UTF_8)).toString().toUpperCase();
        assertEquals(expected, ids.get(0));
        assertEquals(expected, Insider.Instance.getInsiderID());

        // Logout is expected to stop the session with the logout reason, under the logged-in id.
        // It lists the login identifiers, then the logout ones with addUserID sent as uuid. It
        // then starts a session under a new id, which it hands to the callback.
        Insider.Instance.logout(new InsiderIdentifiers[]{new InsiderIdentifiers().addUserID("u-7")}, ids::add);
        waitFor(() -> ids.size() == 2);
        JSONObject stop = await("/session/stop", 1);
        assertEquals("session_stop_request_reason_logout", stop.getString("reason"));
        assertEquals(expected, stop.getString("insider_id"));
        assertEquals("[{\"em\":\"ada@example.com\",\"c_tier\":\"gold\"},{\"uuid\":\"u-7\"}]", stop.getJSONArray("logout_identifiers").toString());
        JSONObject start = await("/session/start", 2);
        assertEquals("session_start_request_reason_logout", start.getString("reason"));
        assertEquals(ids.get(1), start.getString("insider_id"));
        assertNotEquals(expected, ids.get(1));
    }

    @Test
    public void aSecondStopWaitsForTheFirstToComplete() throws Exception {
        awaitSession();
        // The backend holds the first logout's stop; a second logout meanwhile is refused.
        backend.hold = new CountDownLatch(1);
        List<String> ids = new CopyOnWriteArrayList<>();
        Insider.Instance.logout(null, ids::add);
        shadowOf(Looper.getMainLooper()).idle();
        // The held stop has reached the backend, so the first logout is still in flight when the
        // second one is made.
        await("/session/stop", 1);
        Thread.sleep(5);
        Insider.Instance.logout(null, ids::add);
        shadowOf(Looper.getMainLooper()).idle();
        // The sleeps give a second stop or callback time to appear if one were made, so the counts
        // of one below mean something.
        Thread.sleep(200);
        // Releasing the latch lets the first stop complete and its new session start.
        backend.hold.countDown();
        await("/session/start", 2);
        Thread.sleep(200);
        assertEquals(1, sent("/session/stop").size());
        assertEquals(1, ids.size());
    }

    @Test
    public void partnerNameChangeResetsTheUserAndStartsASession() throws Exception {
        awaitSession();
        String before = Insider.Instance.getInsiderID();
        // A new partner name is expected to reset the user to a new insider id and start a session
        // with the partner_name_change reason. It should also store the name in the Insider
        // preferences.
        Insider.Instance.setPartnerName("other-partner");
        JSONObject start = await("/session/start", 2);
        assertEquals("other-partner", start.getString("partner_name"));
        assertEquals("session_start_request_reason_partner_name_change", start.getString("reason"));
        assertNotEquals(before, start.getString("insider_id"));
        assertEquals(start.getString("insider_id"), Insider.Instance.getInsiderID());
        assertEquals("other-partner", prefs("Insider").getString(PrefKeys.PARTNER_NAME, ""));
    }
}
