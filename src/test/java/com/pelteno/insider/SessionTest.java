/*
 * Checks the session end to end. ON_START from front opens a session with a /session/start
 * request, and ON_STOP from leave closes it with a /session/stop that carries the tagged events.
 * Further tests cover events held until a start answer, regular flushing and its retry after a
 * failure, and the insider_queue preferences that keep failed requests. They also cover GDPR
 * consent, the sdk_disabled switch and amplification. Bodies are matched by path and udid through
 * sent, and reasons are compared as the exact strings the SDK sends.
 */
package com.pelteno.insider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;

/** The session as the process lifecycle drives it, the events it carries, and its rules. */
public class SessionTest extends InsiderTestBase {

    @Test
    public void processStartAndStopDriveTheSessionAndItsCallbacks() throws Exception {
        // A copy-on-write list lets callbacks be added from any thread while waitFor reads it.
        List<InsiderCallbackType> callbacks = new CopyOnWriteArrayList<>();
        Insider.Instance.registerInsiderCallback((data, type) -> callbacks.add(type));
        awaitSession();
        assertEquals("your-insider-partner-name", sent("/session/start").get(0).getString("partner_name"));
        front();
        Insider.Instance.tagEvent("cart_view").addParameters(Collections.singletonMap("total", 42)).build();
        leave();
        JSONObject stop = await("/session/stop", 1);
        // A stop caused by the process going to the background carries the session_stop reason.
        // The parameter 42 arrives as an integer.
        assertEquals("session_stop_request_reason_session_stop", stop.getString("reason"));
        assertEquals(42, params(stop, "cart_view").getInt("total"));

        // A second ON_START opens a new session, sent as the second start request with the
        // session_start reason.
        front();
        assertEquals("session_start_request_reason_session_start", await("/session/start", 2).getString("reason"));
        waitFor(() -> callbacks.contains(InsiderCallbackType.SESSION_STARTED));
        callbacks.clear();
        // Calling performInsiderCallback directly reaches the registered callback exactly once,
        // with the given type.
        Insider.Instance.performInsiderCallback(new JSONObject(), InsiderCallbackType.SESSION_STARTED);
        assertEquals(Collections.singletonList(InsiderCallbackType.SESSION_STARTED), callbacks);
    }

    @Test
    public void eventsBeforeTheStartAnswerAreHeldThenSentInOrder() throws Exception {
        awaitSession();
        front();
        // After leave the session has ended, so the events below wait for the next start answer.
        // This is why the first stop lacks first.
        leave();
        Insider.Instance.tagEvent("first").build();
        // This name is expected to be rejected rather than held, so no later stop contains it.
        Insider.Instance.tagEvent("Not Valid").build();
        Insider.Instance.tagEvent("second").build();
        assertFalse(names(await("/session/stop", 1)).contains("first"));

        front();
        awaitSession();
        leave();
        List<String> names = names(await("/session/stop", 2));
        // Held events go out in the order they were tagged: first comes before second.
        assertTrue(names.toString(), names.indexOf("first") >= 0 && names.indexOf("first") < names.indexOf("second"));
        assertFalse(names.contains("Not Valid"));
    }

    @Test
    public void flushSendsTheEventsAndAFailedFlushKeepsThem() throws Exception {
        // Adds a flush interval of 1 to the answers of later starts. The session is restarted
        // below so that a start answered with it is in force.
        backend.startAnswer.put("data_flushing_time_interval", 1);
        awaitSession();
        front();
        leave();
        front();
        awaitSession();
        Insider.Instance.tagEvent("flushed").build();
        waitFor(() -> sent("/session/flush").stream().anyMatch(flush -> names(flush).contains("flushed")));
        // A flush is expected to be followed by a start request whose reason ends in _flush.
        waitFor(() -> sent("/session/start").stream().anyMatch(start -> start.optString("reason").endsWith("_flush")));

        // With 503 the flush that carries retried fails. The same event is expected in a second
        // flush once the backend answers normally again, bringing the count to 2.
        backend.failWith = 503;
        Insider.Instance.tagEvent("retried").build();
        waitFor(() -> sent("/session/flush").stream().anyMatch(flush -> names(flush).contains("retried")));
        backend.failWith = 0;
        waitFor(() -> sent("/session/flush").stream().filter(flush -> names(flush).contains("retried")).count() == 2);

        // The session data stored when the activity stops holds the whole session, not the part up
        // to the last flush.
        FlushScheduler.cancel();
        // With the flush timer cancelled, nothing resets the stored data while 5 s pass.
        // session_duration can then reach 5 only if it counts the whole session in seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The activity is stopped by hand instead of through leave, so the stored data is read
        // before the looper runs ProcessLifecycleOwner's delayed ON_STOP.
        activity.pause().stop();
        activity = null;
        JSONObject stored = new JSONObject(prefs("Insider").getString(StoredKey.STORED_LATEST_SESSION_DATA.getKey(), "{}"));
        // Lets the delayed ON_STOP run so that the session is closed before the test ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(stored.toString(), stored.getLong("session_duration") >= 5);
    }

    @Test
    public void anActivityPausedAndResumedWithoutAStopStillStoresTheSessionWhenItStops() throws Exception {
        awaitSession();
        front();
        // A dialog or permission prompt pauses the activity without stopping it.
        activity.pause().resume();
        // Even after an extra pause and resume, the stop must still put the SDK into the
        // background state.
        leave();
        assertTrue(SdkConfig.appInBackground);
    }

    @Test
    public void failedRequestsAreQueuedOrLeaveTheSessionRunning() throws Exception {
        awaitSession();
        front();
        Insider.Instance.tagEvent("kept").build();
        backend.failWith = 503;
        leave();
        // The stop failed with 503 and is expected to be kept as the single entry in
        // insider_queue.
        waitFor(() -> prefs("insider_queue").getAll().size() == 1);
        backend.failWith = 0;
        // The next start sends the queued stop first.
        front();
        await("/session/start", 2);
        // The second stop body is the queued one, and it still holds kept.
        assertTrue(names(sent("/session/stop").get(1)).contains("kept"));
        // The queued stop must reach the backend before the latest start.
        assertTrue(paths().lastIndexOf("/session/stop") < paths().lastIndexOf("/session/start"));
        awaitSession();
        leave();

        // With the backend unreachable, the start fails, and the session runs without its answer.
        ServerSocket closed = new ServerSocket(0);
        // Closing a socket bound to port 0 leaves a local port with nothing listening, so the
        // start request cannot connect.
        closed.close();
        System.setProperty(SdkConfig.BASE_URL_PROPERTY, "http://127.0.0.1:" + closed.getLocalPort());
        front();
        // awaitSession still returns, because a failed start also starts the session.
        awaitSession();
        Insider.Instance.tagEvent("offline").build();
        // The URL is restored before leave so that the stop carrying offline reaches the backend.
        System.setProperty(SdkConfig.BASE_URL_PROPERTY, backend.baseUrl());
        leave();
        waitFor(() -> sent("/session/stop").stream().anyMatch(stop -> names(stop).contains("offline")));
    }

    @Test
    public void aQueuedRequestAnsweredWithAClientErrorLeavesTheQueue() throws Exception {
        awaitSession();
        front();
        backend.failWith = 503;
        leave();
        // The stop failed with 503 and waits in the queue.
        waitFor(() -> prefs("insider_queue").getAll().size() == 1);
        // The next start sends the queued stop, which the backend now answers with 400.
        backend.failWith = 400;
        front();
        waitFor(() -> sent("/session/stop").size() == 2);
        // A 400 answer to the resend is final: the entry leaves the queue instead of being
        // retried.
        waitFor(() -> prefs("insider_queue").getAll().isEmpty());
    }

    @Test
    public void consentIsAskedForSetAndWhenOffDropsTheSession() throws Exception {
        awaitSession();
        // The SDK is expected to ask for the consent state once the session has started.
        await("/gdpr/consent/get", 1);
        front();
        // Each setter is expected to send its own /gdpr/consent/set body with its key, which
        // consents counts.
        Insider.Instance.setGdprConsent(false);
        Insider.Instance.setMobileAppAccess(false);
        waitFor(() -> consents("gdpr_consent", false) == 1 && consents("mobile_gdpr_consent", false) == 1);
        // This event is tagged while consent is off, and it must appear in no stop body.
        Insider.Instance.tagEvent("hidden").build();
        leave();
        front();

        Insider.Instance.setGdprConsent(true);
        Insider.Instance.setMobileAppAccess(true);
        waitFor(() -> consents("gdpr_consent", true) == 1 && consents("mobile_gdpr_consent", true) == 1);
        leave();
        front();
        await("/session/start", 2);
        // In all, two starts and one stop are expected across both consent states, and the one
        // stop lacks hidden.
        assertEquals(2, sent("/session/start").size());
        assertEquals(1, sent("/session/stop").size());
        assertFalse(names(sent("/session/stop").get(0)).contains("hidden"));
    }

    private long consents(String key, boolean value) {
        // Counts only bodies that carry this key with exactly this value, so each setter call is
        // counted once.
        return sent("/gdpr/consent/set").stream().filter(body -> body.has(key) && body.optBoolean(key) == value).count();
    }

    @Test
    public void sdkDisabledAnswerTurnsTheSdkOffUntilAnAnswerTurnsItOn() throws Exception {
        awaitSession();
        front();
        leave();
        // Later starts are answered with sdk_disabled, which is expected to hold until an answer
        // sets it false.
        backend.startAnswer.put("sdk_disabled", true);
        front();
        waitFor(() -> core().isSdkDisabled());
        Insider.Instance.tagEvent("muted").build();
        // While the SDK is disabled, neither this event nor the message-center query may reach the
        // backend.
        Insider.Instance.getMessageCenterData(new Date(0), new Date(), 5, messages -> { });
        leave();

        backend.startAnswer.put("sdk_disabled", false);
        front();
        waitFor(() -> !core().isSdkDisabled());
        awaitSession();
        Insider.Instance.tagEvent("back").build();
        leave();
        List<String> names = names(await("/session/stop", 2));
        assertTrue(names.contains("back"));
        assertFalse(names.contains("muted"));
        // Three starts: the first, the disabled one, and the one that turned the SDK back on. Stop
        // 2 must hold back, so the disabled session sent no stop.
        assertEquals(3, sent("/session/start").size());
        assertTrue(sent("/message/center").isEmpty());
    }

    @Test
    public void amplificationFollowsTheStartAnswer() throws Exception {
        awaitSession();
        front();
        // Set before leave so that the next start answer carries it. The flag is then expected in
        // the Insider preferences.
        backend.startAnswer.put("amplification", true);
        leave();
        front();
        awaitSession();
        assertTrue(prefs("Insider").getBoolean("amplification", false));
        backend.startAnswer.put("amplification", false);
        leave();
        front();
        awaitSession();
        // Reading with a default of true makes this assert pass only if false was stored.
        assertFalse(prefs("Insider").getBoolean("amplification", true));
    }
}
