package com.pelteno.insider;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.pelteno.insider.backend.InsiderBackendStandIn;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The SDK as the app starts it: Robolectric creates MainApplication from the manifest, whose
 * onCreate calls Insider.Instance.init, against the backend stand-in. Robolectric keeps statics
 * between tests while each test gets a new app, so the SDK's process-wide state is reset after
 * each test, and ProcessLifecycleOwner, which androidx.startup attaches to the first app only, is
 * attached to the new one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class InsiderTestBase {
    static InsiderBackendStandIn backend;
    /** Extra start answers of a test class, set in its @BeforeClass before the app starts. */
    static final Map<String, Object> classAnswer = new HashMap<>();
    ActivityController<Activity> activity;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new InsiderBackendStandIn().start();
        System.setProperty(SdkConfig.BASE_URL_PROPERTY, backend.baseUrl());
        classAnswer.clear();
        resetSdk();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void attachProcessLifecycle() {
        ProcessLifecycleOwner.init$lifecycle_process_release(RuntimeEnvironment.getApplication());
    }

    @After
    public void reset() throws Exception {
        resetSdk();
        if (activity != null) {
            leave();
        }
        backend.startAnswer.clear();
        backend.startAnswer.putAll(classAnswer);
        backend.failWith = 0;
        backend.hold = null;
        System.setProperty(SdkConfig.BASE_URL_PROPERTY, backend.baseUrl());
    }

    static void answer(String key, Object value) {
        classAnswer.put(key, value);
        backend.startAnswer.put(key, value);
    }

    private static void resetSdk() throws Exception {
        InsiderCore core = Insider.Instance.insiderCore;
        if (core != null) {
            // Start requests run on the core's scheduler: once it is idle, their answers are posted
            // and are handled here, before the reset, rather than in the next test.
            ((ExecutorService) field(InsiderCore.class, "scheduler").get(core)).submit(() -> { }).get(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            ProcessLifecycleOwner.get().getLifecycle().removeObserver((LifecycleObserver) field(InsiderCore.class, "lifecycleObserver").get(core));
        }
        Insider.Instance.insiderCore = null;
        Insider.Instance.registerInsiderCallback(null);
        ((List<?>) field(InAppService.class, "listeners").get(ServiceRegistry.getInstance().getInAppService())).clear();
        ServiceRegistry.getInstance().getSessionManager().onSessionEnded();
        FlushScheduler.cancel();
        SessionPayloadWorker.cancel(null);
        new AmplificationHelper().stop(null);
        InsiderGeofence.removeGeofences();
        RecommendationEngine.saveSmartRecommendations(null);
        InsiderCore.pendingTagEvents.clear();
        InAppState.isInappOnScreen = false;
        InsiderLogger.isLoggingEnabled = false;
        InsiderLogger.sessionId = null;
        SdkConfig.activityStarted = false;
        SdkConfig.inappEnabled = true;
        SdkConfig.geofenceEnabled = false;
        SdkConfig.inappActivityClass = null;
        SdkConfig.ipCollectionEnabled = false;
        SdkConfig.carrierCollectionEnabled = false;
        SdkConfig.locationCollectionEnabled = false;
        SdkConfig.regularFont = null;
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    InsiderCore core() {
        return Insider.Instance.insiderCore;
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Waits until a session-start answer (or its failure) has started the session. */
    static void awaitSession() throws InterruptedException {
        waitFor(() -> ServiceRegistry.getInstance().getSessionManager().isActive());
    }

    /** Bodies this app's SDK sent to path (requests that carry a udid must carry this one's). */
    List<JSONObject> sent(String path) {
        String udid = core().getInsiderUser().getUDID();
        return backend.requests().stream().filter(request -> request.path.equals(path) && request.body.optString("udid", udid).equals(udid))
                .map(request -> request.body).collect(Collectors.toList());
    }

    /** Paths of the requests this app's SDK sent, in order. */
    List<String> paths() {
        String udid = core().getInsiderUser().getUDID();
        return backend.requests().stream().filter(request -> request.body.optString("udid", udid).equals(udid))
                .map(request -> request.path).collect(Collectors.toList());
    }

    /** Waits for the n-th body sent to path. */
    JSONObject await(String path, int n) throws InterruptedException {
        waitFor(() -> sent(path).size() >= n);
        return sent(path).get(n - 1);
    }

    /** An activity comes to the front: ProcessLifecycleOwner dispatches ON_START. */
    Activity front() throws InterruptedException {
        activity = Robolectric.buildActivity(Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.get();
    }

    /** The activity goes: ProcessLifecycleOwner dispatches ON_STOP after its delay. */
    void leave() {
        activity.pause().stop();
        activity = null;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Names of the payload's custom events, in order. */
    static List<String> names(JSONObject payload) {
        List<String> names = new ArrayList<>();
        JSONArray events = payload.optJSONArray("custom_events");
        for (int i = 0; events != null && i < events.length(); i++) {
            names.add(events.optJSONObject(i).optString("event_name"));
        }
        return names;
    }

    /** Parameters of the payload's first custom event of that name. */
    static JSONObject params(JSONObject payload, String name) {
        return payload.optJSONArray("custom_events").optJSONObject(names(payload).indexOf(name)).optJSONObject("event_params");
    }

    SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }
}
