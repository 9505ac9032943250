/*
 * Runs the session lifecycle of an Android analytics and messaging client. ON_START and ON_STOP
 * events of the whole process open and close a session. The start request runs on a single
 * background scheduler and its response is applied on the main thread, while stop and flush
 * payloads are built by PayloadBuilder and sent through RequestHandler. Events tagged before the
 * start response are held in queuedEvents and replayed once sessionStartCompleted turns true, and
 * the session-start event waits in pendingTagEvents while an excluded screen is in front. Consent,
 * identity and push-token state live in two SharedPreferences files and in InsiderUser. In-app
 * messages arrive through a listener, pass several checks and are shown on the current activity
 * after a delay, and a single-permit semaphore plus the last stop timestamp keep a stop payload
 * from being sent twice.
 */
package com.pelteno.insider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.firebase.messaging.FirebaseMessaging;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * LifecycleObserver is only a marker interface here; the callbacks that drive sessions come from
 * the lifecycleObserver field, which the constructor attaches to the process lifecycle.
 */
class InsiderCore implements LifecycleObserver {

    /**
     * True once a session start response has been applied on the main thread. While it is false,
     * buildEvent queues events instead of recording them and handlePushIntent defers the stored
     * push intent. postStopData and endSdkSession set it back to false.
     */
    private volatile boolean sessionStartCompleted = false;
    /**
     * Events tagged before the start response arrives, guarded by this object's monitor;
     * flushQueuedEvents replays them in order and then clears the list.
     */
    private ArrayList queuedEvents = new ArrayList<InsiderEvent>();
    /**
     * Taken from the sdk_disabled field of a session start response. While it is true most entry
     * points return early, and an ON_START only refreshes device data and sends another start
     * request, through which the server can turn the SDK back on.
     */
    private volatile boolean sdkDisabled = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so the debug-mode read, session start work, start requests,
     * deep-link resolution and queued-request retries run one after another, never at the same
     * time.
     */
    private final java.util.concurrent.ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * gdprConsent and mobileAppAccess cache the results of checkGdprConsent and
     * checkMobileAppAccess. gdprChecked makes isAccessAllowed read the preferences only on its
     * first call; the setters and the server fetch then update the cached values directly.
     */
    private boolean gdprConsent = true;
    private boolean mobileAppAccess = true;
    private boolean gdprChecked = false;
    /**
     * Cleared when a session ends; onSdkEnabled registers the push token only while this is false.
     */
    boolean pushTokenFetched = false;
    private Context context;
    private RequestHandler requestHandler;
    private InsiderUser insiderUser;

    private volatile PayloadBuilder payloadBuilder;
    private DeviceInfo2 deviceInfo;
    private InAppManager inAppManager;
    private SessionTracker sessionTracker;

    private ProductManager productManager;
    /**
     * The activity in front, used as the target for in-app messages and push-token registration;
     * handleActivityResume sets it and stopSession clears it.
     */
    private volatile Activity currentActivity;
    private volatile int stopPayloadRunningCount = 0;
    /**
     * Remembers the last process transition acted on, so a repeated ON_START or ON_STOP does not
     * start or end the session twice.
     */
    private volatile InsiderCore.SessionState sessionState = InsiderCore.SessionState.Default;
    /**
     * One permit, taken at the start of postStopData and given back when the stop request
     * completes or is skipped.
     */
    private final java.util.concurrent.Semaphore stopSemaphore = new java.util.concurrent.Semaphore(1);
    /**
     * Set to true by endSdkSession just before stopSession and back to false after each
     * postStopData run; it only appears in the duplicate-stop error log.
     */
    private volatile Boolean isStopLifecycle;
    /**
     * Timestamp of the last stop or flush payload built; a new payload with the same timestamp is
     * logged as a duplicate and not sent.
     */
    private volatile long lastStopTimestamp;
    /**
     * Number of started minus stopped activities. Zero or less means no counted activity is
     * visible.
     */
    private final java.util.concurrent.atomic.AtomicInteger activityCounter = new java.util.concurrent.atomic.AtomicInteger(0);
    /**
     * Set by onSdkEnabled after it has sent its own start request, so the next ON_START does not
     * send a second one; endSdkSession clears it.
     */
    private boolean sessionStartRequested = false;
    /**
     * Both preference handles are created lazily by getInsiderPrefs and getCachePrefs; they are
     * volatile so double-checked locking publishes them safely to other threads.
     */
    private volatile android.content.SharedPreferences insiderPrefs;

    private volatile android.content.SharedPreferences cachePrefs;
    /**
     * An intent supplied before this object exists; the constructor resolves its deep link once
     * and then sets the field back to null.
     */
    static android.content.Intent launchIntent;
    /**
     * Names of events held back while the in-app activity or the internal browser is in front.
     * flushPendingTagEvents takes them from the head, so they fire in the order they were added.
     */
    static final ArrayList pendingTagEvents = new ArrayList<>();

    private enum SessionState { Default, SessionStarted, SessionStopped }

    /**
     * Reacts to the whole app process moving to the foreground or background. ON_START starts a
     * session unless one is already marked started. ON_STOP ends it only if
     * SdkConfig.activityStarted is set, which handleActivityResume does when a non-excluded
     * activity resumes, so a foreground period that showed only excluded screens sends no stop.
     */
    private final LifecycleEventObserver lifecycleObserver = (source, event) -> {
        try {
            if (event == Lifecycle.Event.ON_START) {
                if (sessionState != SessionState.SessionStarted) {
                    startSdkSession();
                }
                // The state is set whatever the scheduled start work later does, so a start that
                // fails is not retried until an ON_STOP has been handled.
                sessionState = SessionState.SessionStarted;
            } else if (event == Lifecycle.Event.ON_STOP) {
                if (SdkConfig.activityStarted) {
                    if (sessionState != SessionState.SessionStopped) {
                        endSdkSession();
                    }
                    sessionState = SessionState.SessionStopped;
                }
            }
        } catch (Exception e) {
            putException(e);
        }
    };

    /**
     * Called when the in-app service delivers a message. It waits for the event tracker's last
     * event, then on the background pool removes the current activity's in-app if the message asks
     * for that, and passes the message together with that event to checkInapp.
     */
    private final EventCallback inAppListener = inApp ->
        ServiceRegistry.getInstance().getEventTracker().getLastEvent().thenAccept(event ->
            ThreadPools.BACKGROUND.getExecutor().execute(() -> {
                // Read once into a local, because stopSession can clear the volatile field between
                // the null check and the use.
                Activity activity = currentActivity;
                if (inApp.shouldRemoveCurrentInapp() && activity != null) {
                    inAppManager.removeInappSilently(activity.getClass().getSimpleName());
                }
                checkInapp(inApp, event);
            })
        );

    /**
     * Order matters: InAppManager must exist before registerServices hands it the session manager
     * and push service, and InsiderUser must exist before PayloadBuilder and SessionTracker, which
     * both take it. If a step throws, the later steps are skipped; putException then only logs,
     * because payloadBuilder may still be null.
     */
    InsiderCore(Context context) {
        try {
            this.context = context;
            this.requestHandler = new RequestHandler(context);
            this.deviceInfo = new DeviceInfo2(context);
            this.inAppManager = new InAppManager();

            this.insiderUser = new InsiderUser(getInsiderPrefs(), getCachePrefs(), this.context);
            this.payloadBuilder = new PayloadBuilder(getCachePrefs(), insiderUser);
            this.sessionTracker = new SessionTracker(payloadBuilder, insiderUser, this.context);
            this.productManager = new ProductManager();

            registerServices();
            loadDebugMode();
            handleLaunchIntent();
            // Adding an observer to a Lifecycle must happen on the main thread, so the call is
            // posted to the main looper instead of made on the constructing thread.
            mainHandler.post(() -> ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleObserver));
        } catch (Exception e) {
            putException(e);
        }
    }

    /**
     * Registers service factories in the shared registry, all with singleton scope. Factories that
     * need other services get them through the registry's getters instead of from fields of this
     * class.
     */
    private void registerServices() {
        ServiceRegistry registry = ServiceRegistry.getInstance();

        registry.register(BackgroundTaskHandlerImpl::new, BackgroundTaskHandler.class, ServiceRegistry.ServiceScope.SINGLETON);

        registry.register(EventTrackerImpl::new, EventTracker.class, ServiceRegistry.ServiceScope.SINGLETON);

        registry.register(() -> new ProductTracker(registry.getStore()), ProductTracker.class, ServiceRegistry.ServiceScope.SINGLETON);

        registry.register(() -> new ConsentService(registry.getSessionManager()), ConsentServiceApi.class, ServiceRegistry.ServiceScope.SINGLETON);

        registry.register(() -> new ReporterImpl(new ReporterSource(), registry.getStore()), Reporter.class, ServiceRegistry.ServiceScope.SINGLETON);

        registry.register(() -> new FlushService(registry.getSessionManager(), registry.getEventTracker(), registry.getNetworkService()), FlushServiceApi.class, ServiceRegistry.ServiceScope.SINGLETON);

        registry.register(() -> new SessionService(registry.getSessionManager(), registry.getPushService(), registry.getEventTracker(), registry.getConfigService()), SessionService.class, ServiceRegistry.ServiceScope.SINGLETON);

        // Connects in-app messages from the in-app service to inAppListener, which leads to
        // checkInapp.
        registry.getInAppService().addListener(inAppListener);
        inAppManager.setSessionManager(registry.getSessionManager());
        inAppManager.setPushService(registry.getPushService());
    }

    /**
     * Reads the debug flag on the scheduler thread, so the constructor's caller does not wait for
     * the preferences file to load.
     */
    private void loadDebugMode() {
        try {
            scheduler.execute(() -> {
                try {
                    SdkConfig.debugMode = getInsiderPrefs().getBoolean("debug_mode", false);
                } catch (Exception e) {
                    putException(e);
                }
            });
        } catch (Exception e) {
            putException(e);
        }
    }

    private void handleLaunchIntent() {
        try {
            Intent intent = launchIntent;
            if (intent != null) {
                handleDeepLinkIntent(intent);
                launchIntent = null;
            }
        } catch (Exception e) {
            putException(e);
        }
    }

    /**
     * Double-checked locking: the volatile read lets later calls skip the lock once the object is
     * published, and the second null check under the lock keeps two threads from both creating it.
     */
    private SharedPreferences getCachePrefs() {
        if (cachePrefs == null) {
            synchronized (this) {
                if (cachePrefs == null) {
                    cachePrefs = PrefsHelper.getSharedPreferences(context, "InsiderCache");
                }
            }
        }
        return cachePrefs;
    }

    /**
     * Same lazy, locked creation as getCachePrefs, for the main preferences file.
     */
    private SharedPreferences getInsiderPrefs() {
        if (insiderPrefs == null) {
            synchronized (this) {
                if (insiderPrefs == null) {
                    insiderPrefs = PrefsHelper.getSharedPreferences(context, "Insider");
                }
            }
        }
        return insiderPrefs;
    }

    /**
     * Marks that a counted activity has resumed and, when the SDK is enabled and consent allows,
     * makes it the current activity and the in-app target. The internal browser and in-app screens
     * are ignored, so they never become currentActivity and do not set activityStarted.
     */
    void handleActivityResume(final Activity activity) {
        if (activity == null) {
            return;
        }
        // True when the activity is not one of the two excluded screens.
        boolean wasExcludedBefore = !isExcludedScreen(activity.getClass().getSimpleName());
        if (wasExcludedBefore) {
            SdkConfig.activityStarted = true;
            if (!sdkDisabled && isAccessAllowed()) {
                setCurrentActivity(activity);
                inAppManager.setActivity(currentActivity);
            }
        }
    }

    /**
     * Every started activity is counted, excluded screens included, to balance the decrement in
     * onActivityStopped.
     */
    void onActivityStarted() {
        activityCounter.incrementAndGet();
    }

    /**
     * Runs on the scheduler. Without consent nothing happens. When the server has disabled the
     * SDK, only device attributes, a new start request and the foreground flags are refreshed; the
     * integration wizard, saved identifiers and session-start time are skipped.
     */
    private void startSdkSession() {
        try {
            scheduler.execute(() -> {
                try {
                    if (!isAccessAllowed()) return;
                    if (sdkDisabled) {
                        insiderUser.fillDeviceAttributes(deviceInfo);
                        sessionRequestEnd();
                        SdkConfig.locationPermissionGranted = JsonUtils.isLocationPermissionGranted(context);
                        SdkConfig.appInBackground = false;
                        stopPayloadRunningCount = 0;
                        return;
                    }
                    // Identifiers saved by the last login are parsed from JSON, and the default
                    // '{}' gives an empty map. They are copied into the stop payload only while no
                    // identity request is pending; storeIdentityResponse sets that pending flag
                    // when an identity response comes back empty.
                    HashMap savedPartnerIds = JsonUtils.toHashMap(new JSONObject(getInsiderPrefs().getString(PrefKeys.SAVED_IDENTIFIERS, "{}")));
                    if (!savedPartnerIds.isEmpty() && !hasPendingIdentity()) {
                        insiderUser.setSavedIdentifiersForStopPayload(savedPartnerIds);
                    }
                    insiderUser.fillDeviceAttributes(deviceInfo);
                    // Skipped when onSdkEnabled has already sent a start request in this
                    // foreground period.
                    if (!sessionStartRequested) {
                        sessionRequestEnd();
                    }
                    // elapsedRealtime keeps counting during deep sleep and does not jump when the
                    // wall clock is changed, so session durations stay consistent.
                    payloadBuilder.setSessionStartTime(SystemClock.elapsedRealtime());
                    SdkConfig.locationPermissionGranted = JsonUtils.isLocationPermissionGranted(context);
                    SdkConfig.appInBackground = false;
                    startIntegrationWizard();
                    JsonUtils.handleSessionStart(context);
                    InsiderLogger.logInfo("lifecycle", "startSDKSession", "{}", "InsiderCore-startSDKSession");
                    stopPayloadRunningCount = 0;
                } catch (Exception e) {
                    putException(e);
                }
            });
        } catch (Exception e) {
            putException(e);
        }
    }

    /**
     * Only whether the key exists matters, not the value stored under it.
     */
    boolean hasPendingIdentity() {
        try {
            return getInsiderPrefs().contains(PrefKeys.IDENTITY_REQUEST_PENDING);
        } catch (Exception e) {
            putException(e);
        }
        return false;
    }

    void clearPendingData() {
        try {
            CacheCleaner.clear();
        } catch (Exception e) {
            putException(e);
        }
    }

    private void clearTagEvents() {
        try {
            pendingTagEvents.clear();
        } catch (Exception e) {
            putException(e);
        }
    }

    /**
     * Sends the events gathered so far without ending the session. Events are backed up and
     * cleared before the send. Success, or queueing for a later retry, drops the backup; failure
     * restores it into the builder.
     */
    private void flushData() {
        try {
            insiderUser.fillDeviceAttributes(deviceInfo);
            // Pending tag events are discarded unless the internal browser is open and has data
            // set.
            if (!SdkConfig.internalBrowserOpen || SdkConfig.internalBrowserData == null) {
                clearTagEvents();
            }
            payloadBuilder.prepareFlush();
            payloadBuilder.setDisplayedInapps(inAppManager.getDisplayedInapps());
            InsiderLogger.markFlush();
            JSONObject payload = payloadBuilder.buildStopPayload(insiderUser.getInsiderID(), SessionStopReason.SESSION_STOP_REQUEST_REASON_FLUSH);
            payload.put("flush_id", InsiderLogger.getFlushId());
            if (payloadBuilder.isFlushable(payload)) {
                long timestamp = payload.getLong("timestamp");
                // A payload built with the same timestamp as the last stop or flush counts as a
                // duplicate and is only logged.
                if (timestamp == lastStopTimestamp) {
                    InsiderLogger.logError("error", "Multiple sent stop payload.", "{ 'is_stop_life_cycle': '" + isStopLifecycle + "', 'stop_payload_running_count': '" + stopPayloadRunningCount + "', 'timestamp': '" + lastStopTimestamp + "' }", "InsiderCore-flushData");
                } else {
                    EventLogger.log(LogEvent2.flushingData, Log.INFO, String.valueOf(payload));
                    payloadBuilder.backupEvents();
                    payloadBuilder.clearEventsForFlush();
                    requestHandler.sendFlush(payload, new StopCallback() {
                        @Override
                        public void onComplete() {
                        }

                        @Override
                        public void onSuccess() {
                            payloadBuilder.clearBackup();
                            EventLogger.log(LogEvent2.flushingSuccessfully, Log.INFO);
                        }

                        @Override
                        public void onFailure() {
                            payloadBuilder.restoreBackup();
                            EventLogger.log(LogEvent2.flushingFailed, Log.INFO);
                        }

                        @Override
                        public void onQueued() {
                            payloadBuilder.clearBackup();
                            EventLogger.log(LogEvent2.flushingFailedAndAddedToSharedPref, Log.INFO);
                        }
                    });
                }
                // Recorded whether or not the payload went out, so the next flush or stop compares
                // against this one.
                lastStopTimestamp = timestamp;
            } else {
                EventLogger.log(LogEvent2.flushingRequestNotSent, Log.INFO, payload.toString());
            }
        } catch (Exception e) {
            putException(e);
        }
    }

    /**
     * Removes the stored id and generates a new one from the context. resetSdk relies on it, and
     * the reset_iid branch may overwrite the result at once with new_id.
     */
    private void resetInsiderId() {
        try {
            getInsiderPrefs().edit().remove("insider_id").apply();
            insiderUser.setInsiderID(JsonUtils.generateInsiderId(context));
            EventLogger.log(LogEvent2.removeCachedInsiderID, Log.INFO);
        } catch (Exception e) {
            putException(e);
        }
    }

    /**
     * Clears the per-foreground flags read by event building, push handling and the ON_STOP check.
     * With activityStarted false, the next ON_STOP is ignored until another non-excluded activity
     * resumes.
     */
    private void resetSessionFlags() {
        try {
            SdkConfig.internalBrowserOpen = false;
            SdkConfig.sessionEventsHandled = false;
            SdkConfig.pushHandled = false;
            SdkConfig.internalBrowserData = null;
            SdkConfig.activityStarted = false;
            SdkConfig.deepLinkHandled = false;
        } catch (Exception e) {
            putException(e);
        }
    }

    private void clearPushIntent() {
        try {
            getInsiderPrefs().edit().remove(StoredKey.STORED_LATEST_CLICKED_PUSH_INTENT.getKey()).apply();
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * The stored URI is removed before it is parsed, so each stored push intent is handled at most
     * once and one that fails to parse is dropped. An empty stored string means there is none and
     * gives null.
     */
    private Intent getLatestPushIntent() {
        try {
            String pushIntentUri = getInsiderPrefs().getString(StoredKey.STORED_LATEST_CLICKED_PUSH_INTENT.getKey(), "");
            clearPushIntent();
            if (!pushIntentUri.isEmpty()) {
                return Intent.parseUri(pushIntentUri, Intent.URI_INTENT_SCHEME);
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        return null;
    }

    /**
     * Clearing the pending flag first means sessionRequestEnd uses this id directly instead of
     * refreshing identity.
     */
    private void setInsiderId(String insiderId) {
        getInsiderPrefs().edit().remove(PrefKeys.IDENTITY_REQUEST_PENDING).apply();
        insiderUser.setInsiderID(insiderId);
    }

    /**
     * Returns the stored gdpr_consent when present, after re-sending any consent payloads saved
     * for later. With no stored value it starts a server fetch and returns true for now; the fetch
     * result may later switch consent through setGdprConsent.
     */
    private boolean checkGdprConsent() {
        if (getInsiderPrefs().contains("gdpr_consent")) {
            boolean isEnabled = getInsiderPrefs().getBoolean("gdpr_consent", true);
            // restoreGdprConsent removes saved_gdpr_consent with apply, which updates the
            // in-memory preferences at once, so the next condition finds the key gone and the
            // payload is not sent a second time.
            if (getInsiderPrefs().contains("saved_gdpr_consent") || getInsiderPrefs().contains("mobile_gdpr_consent")) {
                restoreGdprConsent();
            }
            if (getInsiderPrefs().contains("saved_gdpr_consent")) {
                restoreGdprConsent();
            }
            if (getInsiderPrefs().contains("saved_mobile_gdpr_consent")) {
                restoreMobileGdprConsent();
            }
            InsiderLogger.logInfo("common", "checkGDPRConsent", "{ 'gdpr_status': '" + String.valueOf(isEnabled) + "'}", "InsiderCore-checkGDPRConsent");
            EventLogger.log(LogEvent2.checkGDPRConsent, Log.INFO, isEnabled);
            return isEnabled;
        } else {
            fetchGdprConsent();
        }
        InsiderLogger.logInfo("common", "checkGDPRConsent", "{ 'gdpr_status': '" + true + "'}", "InsiderCore-checkGDPRConsent");
        EventLogger.log(LogEvent2.checkGDPRConsent, Log.INFO, true);
        return true;
    }

    /**
     * A missing mobile_gdpr_consent key counts as access allowed.
     */
    private boolean checkMobileAppAccess() {
        if (getInsiderPrefs().contains("mobile_gdpr_consent")) {
            boolean isAccessAllowed = getInsiderPrefs().getBoolean("mobile_gdpr_consent", true);
            InsiderLogger.logInfo("common", "checkMobileAppAccess", "{ 'mobile_gdpr_status': '" + String.valueOf(isAccessAllowed) + "'}", "InsiderCore-checkMobileAppAccess");
            EventLogger.log(LogEvent2.checkMobileAppAccess, Log.INFO, isAccessAllowed);
            return isAccessAllowed;
        }
        InsiderLogger.logInfo("common", "checkMobileAppAccess", "{ 'mobile_gdpr_status': '" + true + "'}", "InsiderCore-checkMobileAppAccess");
        EventLogger.log(LogEvent2.checkMobileAppAccess, Log.INFO, true);
        return true;
    }

    /**
     * The saved payload is removed before it is sent, so it is attempted only once; content that
     * does not parse is dropped without a request.
     */
    private void restoreGdprConsent() {
        try {
            String savedConsent = getInsiderPrefs().getString("saved_gdpr_consent", "");
            getInsiderPrefs().edit().remove("saved_gdpr_consent").apply();
            JSONObject gdpr = JsonUtils.parseJson(savedConsent);
            if (gdpr == null) {
                return;
            }
            requestHandler.sendConsent(gdpr);
        } catch (Exception e) {
            putException(e);
        }
    }

    /**
     * Same single-attempt handling as restoreGdprConsent, for the saved mobile consent payload.
     */
    private void restoreMobileGdprConsent() {
        try {
            String savedConsent = getInsiderPrefs().getString("saved_mobile_gdpr_consent", "");
            getInsiderPrefs().edit().remove("saved_mobile_gdpr_consent").apply();
            JSONObject gdpr = JsonUtils.parseJson(savedConsent);
            if (gdpr == null) {
                return;
            }
            requestHandler.sendConsent(gdpr);
        } catch (Exception e) {
            putException(e);
        }
    }

    /**
     * doInBackground makes the blocking request off the main thread; onPostExecute runs on the
     * main thread. Each field is applied only while access is still allowed, so a false
     * gdpr_consent from the server turns consent off and then causes the mobile_gdpr_consent field
     * to be skipped.
     */
    private void fetchGdprConsent() {
        try {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    return JsonUtils.sendRequest(JsonUtils.getEndpoint(context, "insider_custom_endpoint", "insider_custom_gdpr_consent_get", "insider_gdpr_consent_get"),
                            JsonUtils.buildGdprRequest(context), context, false, RequestType.GDPR_GET).getBody();
                }

                @Override
                protected void onPostExecute(String res) {
                    try {
                        JSONObject resObj = JsonUtils.parseJson(res);
                        if (resObj != null) {
                            if (resObj.has("gdpr_consent") && isAccessAllowed()) {
                                setGdprConsent(resObj.getBoolean("gdpr_consent"));
                            }
                            if (resObj.has("mobile_gdpr_consent") && isAccessAllowed()) {
                                setMobileAppAccess(resObj.getBoolean("mobile_gdpr_consent"));
                            }
                        }
                    } catch (Exception e) {
                        putException(e);
                    }
                }
            }.execute();
        } catch (Exception e) {
            putException(e);
        }
    }

    Activity getCurrentActivity() {
        return currentActivity;
    }

    InsiderUser getInsiderUser() {
        return insiderUser;
    }

    String getInsiderID() {
        try {
            return insiderUser.getInsiderID();
        } catch (Exception e) {
            putException(e);
        }
        return null;
    }

    Context getContext() {
        return context;
    }

    /**
     * Every string must be non-null and non-empty, categories must hold at least one entry, and
     * the price must not be negative. Example: price 0 passes, price -0.01 fails, as does an empty
     * image URL.
     */
    private boolean isValidProduct(String productID, String productName, String[] productCategories, String productCurrency, double productPrice, String productImageURL) {
        if (productPrice >= 0 && productID != null && productID.length() > 0 && productName != null && productName.length() > 0 && productCategories != null && productCategories.length > 0 && productImageURL != null && productImageURL.length() > 0 && productCurrency != null && productCurrency.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Reads the cachePrefs field directly; the constructor fills it through getCachePrefs. A
     * missing key gives an empty string.
     */
    String getRecommendationEndpoints() {
        try {
            return cachePrefs.getString("insider_recommendation_endpoints", "");
        } catch (Exception e) {
            putException(e);
        }
        return "";
    }

    void startGeofence() {
        try {
            if (!shouldStartGeofence()) {
                return;
            }

            InsiderGeofence.initialize(context, currentActivity);
        } catch (Exception e) {
            putException(e);
        }
    }

    private boolean shouldStartGeofence() {
        try {
            return JsonUtils.isGeofenceAvailable(context) && !InsiderGeofence.isGeofenceStarted() && SdkConfig.geofenceEnabled && !sdkDisabled;
        } catch (Exception e) {
            putException(e);
        }
        return true;
    }

    /**
     * Synchronized, so checking for a first entry and assigning happen together. Registering a
     * push token needs an activity, so it runs when the first activity after a stop is set;
     * stopSession clears the field, so every new foreground period registers again.
     */
    synchronized void setCurrentActivity(Activity activity) {
        try {
            boolean firstEntry = currentActivity == null;
            currentActivity = activity;
            if (firstEntry) {
                registerPushToken();
            }
            InsiderLogger.logInfo("common", "Current activity is updated.", "{ 'activity_name': '" + activity.getClass().getSimpleName() + "' }", "InsiderCore-setCurrentActivity");
        } catch (Exception e) {
            putException(e);
        }
    }

    /**
     * Consent is read from preferences once per instance; later calls return the cached pair.
     * Example: a stored gdpr_consent of false with no mobile key gives false and true, so access
     * is denied.
     */
    boolean isAccessAllowed() {
        if (!gdprChecked) {// NOSONAR
            gdprChecked = true;
            gdprConsent = checkGdprConsent();
            mobileAppAccess = checkMobileAppAccess();
        }
        return gdprConsent && mobileAppAccess;
    }

    boolean isSdkDisabled() {
        return sdkDisabled;
    }

    /**
     * The push token is registered before the flag changes. The value is stored so that
     * checkMobileAppAccess finds it in the next process.
     */
    void setMobileAppAccess(final boolean allowAccess) {
        try {
            if (allowAccess) {
                registerPushToken();
            }
            mobileAppAccess = allowAccess;
            getInsiderPrefs().edit().putBoolean("mobile_gdpr_consent", allowAccess).apply();
            EventLogger.log(LogEvent2.setMobileAppAccess, Log.INFO, allowAccess);
            InsiderLogger.logInfo("common", "setMobileAppAccess", "{ 'mobile_gdpr_status': '" + String.valueOf(allowAccess) + "'}", "InsiderCore-setMobileAppAccess");
        } catch (Exception e) {
            putException(e);
        }
    }

    /**
     * Same order as setMobileAppAccess: push registration, cached flag, then the stored
     * gdpr_consent that checkGdprConsent reads.
     */
    void setGdprConsent(boolean isConsentActive) {
        try {
            if (isConsentActive) {
                registerPushToken();
            }
            this.gdprConsent = isConsentActive;
            getInsiderPrefs().edit().putBoolean("gdpr_consent", isConsentActive).apply();
            EventLogger.log(LogEvent2.setGDPRConsent, Log.INFO, isConsentActive);
            InsiderLogger.logInfo("common", "setGDPRConsent", "{ 'gdpr_status': '" + String.valueOf(isConsentActive) + "'}", "InsiderCore-setGDPRConsent  ");
        } catch (Exception e) {
            putException(e);
        }
    }

    /**
     * Does nothing when the SDK is disabled or no activity is current.
     */
    void disableInapp() {
        try {
            if (sdkDisabled) {
                return;
            }
            if (currentActivity != null) {
                inAppManager.disableInapp(currentActivity.getClass().getSimpleName(), 9);
                EventLogger.log(LogEvent2.disableBlockedInapp, Log.INFO);
            }
        } catch (Exception e) {
            putException(e);
        }
    }

    void removeInappSilently() {
        try {
            if (sdkDisabled || currentActivity == null) {
                return;
            }

            inAppManager.removeInappSilently(currentActivity.getClass().getSimpleName());
            EventLogger.log(LogEvent2.removeInappSilently, Log.INFO);
        } catch (Exception e) {
            putException(e);
        }
    }

    /**
     * The partner switch runs on the main thread. If an in-app message is showing on the current
     * activity, the switch is handed to its removal instead of running at once.
     */
    void setPartnerName(final String partnerName) {
        try {
            runWithInappCheck(new PendingAction() {
                @Override
                public void execute() {
                    setPartnerNameInternal(partnerName);
                }
            });
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Clears identity, partner data, cached payload data, geofences and in-app state, leaving a
     * newly generated id in place.
     */
    void resetSdk() {
        try {
            this.payloadBuilder.reset();
            resetInsiderId();

            InsiderGeofence.removeGeofences();
            IntegrationWizard.reset();
            getInsiderPrefs().edit().remove(PrefKeys.IDENTITY_REQUEST_PENDING).remove(PrefKeys.PARTNER_NAME).remove(PrefKeys.USER_DATA).apply();
            cachePrefs.edit().remove(PrefKeys.CACHED_DATA).apply();
            inAppManager.reset();
        } catch (Exception e) {
            putException(e);
        }
    }

    void clearRecommendationEndpoints() {
        try {
            cachePrefs.edit().remove("insider_recommendation_endpoints").apply();
        } catch (Exception e) {
            putException(e);
        }
    }

    void syncPartnerData(final String partnerName) {
        try {
            DataActions.trackDataAction(payloadBuilder, partnerName);
        } catch (Exception e) {
            putException(e);
        }
    }

    /**
     * The explicit start path: it sends the start request itself and sets sessionStartRequested,
     * so the following ON_START does not send another.
     */
    void onSdkEnabled() {
        try {
            if (sdkDisabled || !isAccessAllowed()) {
                return;
            }
            insiderUser.fillDeviceAttributes(deviceInfo);
            if (!pushTokenFetched) {
                registerPushToken();
            }
            sessionRequestEnd();
            sessionStartRequested = true;
            SdkConfig.locationPermissionGranted = JsonUtils.isLocationPermissionGranted(context);
            if (SdkConfig.geofenceEnabled && SdkConfig.locationPermissionGranted) {
                EventLogger.log(LogEvent2.startTrackingGeofence, Log.INFO);
            }
            startIntegrationWizard();
        } catch (Exception e) {
            putException(e);
        }
    }

    /**
     * Sends the in-memory gdprConsent value together with the user's UDID and id.
     */
    void sendGdprConsent() {
        try {
            requestHandler.sendConsent(payloadBuilder.buildConsentPayload("gdpr_consent", gdprConsent, insiderUser.getUDID(), insiderUser.getInsiderID()));
        } catch (Exception e) {
            putException(e);
        }
    }

    void sendMobileGdprConsent() {
        try {
            requestHandler.sendConsent(payloadBuilder.buildConsentPayload("mobile_gdpr_consent", mobileAppAccess, insiderUser.getUDID(), insiderUser.getInsiderID()));
        } catch (Exception e) {
            putException(e);
        }
    }

    /**
     * Runs when the last counted activity stops. It replays any queued events, then builds a
     * session-stop payload and stores it as a JSON string in the main preferences. stopSession's
     * completion callback removes it, so it stays stored until a stop request completes.
     */
    void storeSessionData() {
        try {
            if (sdkDisabled || !isAccessAllowed()) {
                return;
            }
            sendStopPayload();
            insiderUser.fillDeviceAttributes(deviceInfo);
            payloadBuilder.setDisplayedInapps(inAppManager.getDisplayedInapps());
            JSONObject payload = payloadBuilder.buildStopPayload(insiderUser.getInsiderID(), SessionStopReason.SESSION_STOP_REQUEST_REASON_SESSION_STOP);
            // Uses the insiderPrefs field directly; the constructor has already created it through
            // getInsiderPrefs.
            insiderPrefs.edit().putString(StoredKey.STORED_LATEST_SESSION_DATA.getKey(), payload.toString()).apply();
            EventLogger.log(LogEvent2.sessionDataStored, Log.INFO);
        } catch (Exception e) {
            putException(e);
        }
    }

    private void clearSessionData() {
        getInsiderPrefs().edit().remove(StoredKey.STORED_LATEST_SESSION_DATA.getKey()).apply();
        EventLogger.log(LogEvent2.sessionDataCleared, Log.INFO);
    }

    /**
     * The value stored under test_contents is itself the name of another key. That key is removed
     * first, then test_contents.
     */
    private void clearTestContents() {
        try {
            if (getInsiderPrefs().contains("test_contents")) {
                getInsiderPrefs().edit().remove(getInsiderPrefs().getString("test_contents", "")).apply();
                getInsiderPrefs().edit().remove("test_contents").apply();
            }
        } catch (Exception e) {
            putException(e);
        }
    }

    /**
     * Turns sessionStartCompleted on for the replay so buildEvent records the queued events
     * instead of queueing them again, then turns it back off. When the start response has already
     * been handled, the queue was replayed at that point, so the method returns.
     */
    void sendStopPayload() {
        try {
            if (!sessionStartCompleted) {
                sessionStartCompleted = true;
                queueSessionEvent();
                flushQueuedEvents();
                sessionStartCompleted = false;
            } else {
                return;
            }
        } catch (Exception e) {
            putException(e);
        }
    }

    /**
     * Runs the action at once unless a removable in-app is showing, in which case the action goes
     * to the in-app removal. Nothing runs when no activity is current.
     */
    void trackSessionAction() {
        try {
            showInappIfActive(new PendingAction() {
                @Override
                public void execute() {
                    SessionActions.trackSessionAction();
                }
            });
        } catch (Exception e) {
            putException(e);
        }
    }

    void trackUserAction() {
        try {
            UserActions.trackUserAction(payloadBuilder);
        } catch (Exception e) {
            putException(e);
        }
    }

    /**
     * The provider is chosen from the current activity, so nothing happens without one. For GOOGLE
     * the token arrives asynchronously from Firebase Messaging and is saved only when the task
     * succeeds; HUAWEI registration is delegated to RequestHandler.
     */
    private void registerPushToken() {
        try {
            if (currentActivity == null || !JsonUtils.isPushEnabled(context)) {
                return;
            }

            switch (JsonUtils.getPushProvider(currentActivity)) {
                case GOOGLE:
                    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            EventLogger.log(LogEvent2.getPushToken, Log.WARN, "FirebaseMessaging: Fetching FCM registration token failed", "");
                            InsiderLogger.logError("push", "Failed to registered for remote notifications.", "{}", "InsiderCore-getPushToken");
                            return;
                        }
                        String pushToken = task.getResult();
                        JsonUtils.savePushToken(insiderUser, pushToken, PushProvider.GOOGLE);
                        InsiderLogger.logInfo("push", "Registered for remote notifications.", "{ 'device_token': '" + pushToken + "' }", "InsiderCore-getPushToken");
                    });
                    break;
                case HUAWEI:
                    requestHandler.registerHuaweiPush(currentActivity, insiderUser);
                    break;
                default:
                    EventLogger.log(LogEvent2.noActiveServiceProvider, Log.WARN);
                    break;
            }
        } catch (Exception e) {
            putException(e);
        }
    }

    synchronized void onActivityStopped(Context context) {
        // The counter is decremented before the disabled check, so start/stop pairs stay balanced
        // while disabled. Work starts only when the last counted activity stops, i.e. when the
        // counter reaches zero or less.
        if (activityCounter.decrementAndGet() > 0 || sdkDisabled) {
            return;
        }
        // Any pending SessionPayloadWorker is cancelled and SessionPayloadJobService is scheduled
        // instead, before the stop payload is stored locally.
        SessionPayloadWorker.cancel(context);
        SessionPayloadJobService.schedule(context, 2L);
        storeSessionData();
    }

    void handleActivityResumed(Activity activity) {
        handlePushIntent(activity);
        handleActivityResume(activity);
    }

    /**
     * The callback payload carries the enum's ordinal as its type, so reordering
     * InsiderCallbackType changes the number that receivers get.
     */
    private void notifySessionStarted() {
        try {
            JSONObject params = new JSONObject();
            params.put("type", InsiderCallbackType.SESSION_STARTED.ordinal());
            Insider.Instance.performInsiderCallback(params, InsiderCallbackType.SESSION_STARTED);
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    void startSessionWithReason(final SessionStartReason reason) {
        sendSessionStartRequest(reason, null);
    }

    /**
     * The start request is sent whatever the refresh returns, including an empty or invalid id.
     */
    void startSessionAfterRefresh(final SessionStartReason reason) {
        try {
            refreshIdentity(new IdentityCallback() {
                @Override
                public void onResult(String res) {
                    startSessionWithReason(reason);
                }
            });
        } catch (Exception e) {
            putException(e);
        }
    }

    /**
     * Without a current activity, no session-start event is produced.
     */
    private synchronized void queueSessionEvent() {
        try {
            if (currentActivity == null) {
                return;
            }

            // While the in-app activity or the internal browser is in front, the event name is
            // parked in pendingTagEvents; handleSessionEventsAndPushData fires it later through
            // flushPendingTagEvents.
            boolean shouldDelayExcludedScreen = isExcludedActivity(currentActivity) || SdkConfig.internalBrowserOpen;
            if (shouldDelayExcludedScreen) {
                pendingTagEvents.add(PrefKeys.SESSION_START_EVENT);
            } else {
                createEvent(PrefKeys.SESSION_START_EVENT).build();
            }
        } catch (Exception e) {
            putException(e);
        }
    }

    /**
     * A null inappActivityClass means no activity is excluded this way.
     */
    static boolean isExcludedActivity(Activity activity) {
        try {
            return (SdkConfig.inappActivityClass != null && activity.getClass().equals(SdkConfig.inappActivityClass));
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        return false;
    }

    /**
     * If the start response has not arrived yet, the method returns; after a successful response,
     * sendSessionStartRequest calls it again for the current activity.
     */
    void handlePushIntent(final Activity activity) {
        try {
            if (activity == null) {
                return;
            }

            String activityName = activity.getClass().getSimpleName();
            if (sdkDisabled || !isAccessAllowed() || isExcludedScreen(activityName) || isExcludedActivity(activity)) {
                return;
            }

            if (!sessionStartCompleted) {
                InsiderLogger.logInfo("push", "Session start request in progress. Push intent will be processed after session response.", new JSONObject().put("start_request_called", sessionStartRequested).put("start_request_completed", sessionStartCompleted), "InsiderCore-handleLatestPushIntentIfExists");
                return;
            }

            handleSessionEventsAndPushData(activity);
        } catch (Exception e) {
            putException(e);
        }
    }

    /**
     * Pending tag events stay parked while the internal browser is open. The stored push intent is
     * passed both to the push service and to NotificationIntentHandler for this activity.
     */
    void handleSessionEventsAndPushData(Activity activity) {
        try {
            SdkConfig.sessionEventsHandled = true;

            if (!SdkConfig.internalBrowserOpen) {
                flushPendingTagEvents();
            }

            Intent intent = getLatestPushIntent();
            if (intent != null) {
                ServiceRegistry.getInstance().getPushService().handleIntent(intent);
                NotificationIntentHandler.handle(intent, activity);
                InsiderLogger.logInfo("push", "Push is handled with InsiderNotificationIntentHandler.", new JSONObject(), "InsiderCore-handleSessionEventsAndPushData");
            } else {
                InsiderLogger.logInfo("push", "Push Intent is null.", new JSONObject(), "InsiderCore-handleSessionEventsAndPushData");
            }
        } catch (Exception e) {
            putException(e);
        }
    }

    /**
     * Each name is removed before its event is built, so one whose build throws is not fired
     * again. Events go through Insider.Instance rather than this object.
     */
    static void flushPendingTagEvents() {
        while (!pendingTagEvents.isEmpty()) {
            String eventName = (String) pendingTagEvents.remove(0);
            Insider.Instance.tagEvent(eventName).build();
        }
    }

    /**
     * Sends the start request directly when the stored id is valid and no identity request is
     * pending; otherwise identity is refreshed first and the start request follows in its
     * callback.
     */
    private void sessionRequestEnd() {
        try {
            if (!hasPendingIdentity() && JsonUtils.isValidInsiderId(insiderUser.getInsiderID())) {
                startSessionWithReason(SessionStartReason.SESSION_START_REQUEST_REASON_SESSION_START);
            } else {
                startSessionAfterRefresh(SessionStartReason.SESSION_START_REQUEST_REASON_SESSION_START);
            }
        } catch (Exception e) {
            putException(e);
        }
    }

    /**
     * Resets the per-foreground state first. When the SDK is disabled or consent is missing,
     * session events are dropped and no stop request is sent; otherwise the session is stopped
     * through stopSession. In both cases in-app state is reset and the session manager is told the
     * session ended.
     */
    private void endSdkSession() {
        try {
            sessionStartRequested = false;
            pushTokenFetched = false;
            resetSessionFlags();
            clearPushIntent();
            if (sdkDisabled || !isAccessAllowed()) {
                payloadBuilder.clearSessionEvents();
                FlushScheduler.cancel();
                sessionStartCompleted = false;
                if (sdkDisabled) {
                    InsiderGeofence.removeGeofences();
                }
                // Because this condition requires sdkDisabled to be false, geofencing can start
                // here only when consent, not the server, blocked the session.
                if (SdkConfig.geofenceEnabled && SdkConfig.locationPermissionGranted && !InsiderGeofence.isGeofenceStarted() && !sdkDisabled) {
                    startGeofence();
                }
            } else {
                isStopLifecycle = true;
                stopSession();
                sessionStartCompleted = false;
            }
            inAppManager.reset();
            ServiceRegistry.getInstance().getSessionManager().onSessionEnded();
            InsiderLogger.logInfo("lifecycle", "endSDKSession", "{}", "InsiderCore-endSDKSession");
            if (!sdkDisabled) {
                InsiderLogger.sendLogs(context);
            }
        } catch (Exception e) {
            putException(e);
        }
    }

    /**
     * A new IntegrationWizard is built on every call with the current device attributes.
     */
    private void startIntegrationWizard() {
        IntegrationWizard integrationWizard = new IntegrationWizard(context, getInsiderUser().getDeviceAttributes());
        integrationWizard.start();
    }

    /**
     * Checks are made in order: no message, in-apps disabled (recorded as a disabled in-app unless
     * the message ignores that state), another in-app already on screen. A message that passes all
     * three is scheduled after its own delay.
     */
    private void checkInapp(final InAppMessage inappMessage, InsiderEvent insiderEvent) {
        try {
            JSONObject params = new JSONObject().put("event_name", insiderEvent.getName())
                    .put("event_parameters", JsonUtils.mapToJson(insiderEvent.getParameters()));
            if (inappMessage == null) {
                InsiderLogger.logInfo("inapp", InAppLogType.APP_TEMPLATE_NOT_FOUND.getMessage(), params, "InsiderCore-checkInapp");
                return;
            }
            // A message flagged to ignore the disabled state passes this check even while in-apps
            // are turned off.
            if (!SdkConfig.inappEnabled && !inappMessage.ignoresDisabledState()) {
                payloadBuilder.trackDisabledInapp(inappMessage.getInappId(), inappMessage.getVariantId());

                InsiderLogger.logInfo("inapp", InAppLogType.IN_APP_MESSAGES_DISABLED.getMessage(), params, "InsiderCore-checkInapp");
                return;
            }
            if (InAppState.isInappOnScreen) {
                InsiderLogger.logInfo("inapp", InAppLogType.OTHER_APP_TEMPLATE_ON_SCREEN.getMessage(), params, "InsiderCore-checkInapp");
                return;
            }
            // The flag is set before the delayed post, so a second message cannot be scheduled
            // during the delay; showInapp clears it when in-apps turn out to be disabled.
            InAppState.isInappOnScreen = true;
            mainHandler.postDelayed(new InappRunnable(inappMessage, insiderEvent), inappMessage.getDelay());// NOSONAR
            InsiderLogger.logInfo("info", "App Template has been chosen.", "{ 'variant_id': '" + inappMessage.getVariantId() + "', 'inapp_id': '" + inappMessage.getInappId() + "' }", "InsiderCore-checkInapp");
        } catch (Exception e) {
            putException(e);
        }
    }

    /**
     * Logs the event, queues it while the session start is pending, drops it when its name is
     * invalid or the internal browser is open, and otherwise adds it to the payload and to the
     * shared event tracker.
     */
    void buildEvent(InsiderEvent insiderEvent) {
        try {
            JSONObject param = new JSONObject().put("event_name", insiderEvent.getName())
                    .put("event_parameters", JsonUtils.mapToJson(insiderEvent.getParameters()));
            InsiderLogger.logInfo("event", "The event has been triggered.", param, "InsiderCore-buildEvent");

            // Queued events are replayed by flushQueuedEvents after the start response is handled,
            // or by sendStopPayload before a stop payload is stored.
            if (!sessionStartCompleted) {// NOSONAR
                synchronized (this) {
                    queuedEvents.add(insiderEvent);
                }
                InsiderLogger.logError("event", "SDK is in intermediary state.", param, "InsiderCore-buildEvent");
                return;
            }

            // Events tagged while the internal browser is open are dropped, not queued.
            if (!JsonUtils.isValidEventName(insiderEvent.getName()) || SdkConfig.internalBrowserOpen) {
                InsiderLogger.logError("event", "The event name is not valid or the internal browser is open.", param.put("isValidEventName", JsonUtils.isValidEventName(insiderEvent.getName())).put("isInternalBrowserOpen", SdkConfig.internalBrowserOpen), "InsiderCore-buildEvent");
                return;
            }
            // Recorded both in the payload builder and in the registry's event tracker, whose last
            // event inAppListener reads.
            payloadBuilder.addEvent(insiderEvent);
            ServiceRegistry.getInstance().getEventTracker().track(insiderEvent);

            if (insiderEvent.getParameters().isEmpty()) {
                EventLogger.log(LogEvent2.tagEvent, Log.INFO, insiderEvent.getEventPayload());
            } else {
                EventLogger.log(LogEvent2.tagEventWithParameters, Log.INFO, insiderEvent.getName(), insiderEvent.getEventPayload());
            }
            InsiderLogger.logInfo("event", "The event has been recorded.", param, "InsiderCore-buildEvent");
        } catch (Exception e) {
            putException(e);
        }

    }

    InsiderEvent createEvent(String eventName) {
        return new InsiderEvent(eventName);
    }

    /**
     * Synchronized on this, as buildEvent's queueing block is, so another thread cannot append
     * while the list is read. The size is read once, so the loop visits only events queued before
     * it began; the list is then cleared.
     */
    private synchronized void flushQueuedEvents() {
        ArrayList events = this.queuedEvents;
        int size = events.size();
        int index = 0;
        while (index < size) {
            Object event = events.get(index);
            index++;
            buildEvent((InsiderEvent) event);
        }
        this.queuedEvents.clear();
    }

    void queueInapp(InAppMessage inappMessage) {
        try {
            payloadBuilder.addInapp(inappMessage);
        } catch (Exception e) {
            putException(e);
        }
    }

    /**
     * Shows a message on the current activity. While the in-app activity itself is in front, the
     * call reposts itself every second until another activity takes over; stopSession ends that
     * loop by dropping all main-thread callbacks.
     */
    private void showInapp(final InAppMessage inappMessage, InsiderEvent insiderEvent) {
        try {
            if (inAppManager == null || currentActivity.getClass().equals(SdkConfig.inappActivityClass)) {
                // False when the current activity is the in-app activity class or its class name
                // contains Inapp; that case is retried, and any other case here is logged as
                // unsuitable.
                boolean noActivitiesActive = !currentActivity.getClass().equals(SdkConfig.inappActivityClass) && !currentActivity.getClass().getName().contains("Inapp");
                if (noActivitiesActive) {
                    InsiderLogger.logInfo("inapp", InAppLogType.CURRENT_ACTIVITY_NOT_SUITABLE.getMessage(), new JSONObject().put("event_name", insiderEvent.getName()).put("event_parameters", JsonUtils.mapToJson(insiderEvent.getParameters())).put("activity_name", currentActivity.getClass().getSimpleName()), "InsiderCore-showInapp");
                } else {
                    // Wait 1 second and send it again.
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showInapp(inappMessage, insiderEvent);
                        }
                    }, 1000);// NOSONAR
                }
                return;
            }

            JSONObject params = new JSONObject().put("event_name", insiderEvent.getName())
                    .put("event_parameters", JsonUtils.mapToJson(insiderEvent.getParameters()));

            // Checked again because in-apps may have been turned off during the delay; the
            // on-screen flag is released so later messages are not blocked.
            if (!SdkConfig.inappEnabled && !inappMessage.ignoresDisabledState()) {
                payloadBuilder.trackDisabledInapp(inappMessage.getInappId(), inappMessage.getVariantId());
                InsiderLogger.logInfo("inapp", InAppLogType.IN_APP_MESSAGES_DISABLED.getMessage(), params.put("expected_trigger_count", inappMessage.getExpectedTriggerCount()), "InsiderCore-showInapp");
                InAppState.isInappOnScreen = false;
                return;
            }

            inAppManager.showInapp(inappMessage, insiderEvent, currentActivity);

        } catch (Exception e) {
            putException(e);
        }
    }

    /**
     * Like the three product methods below it, this runs through showInappIfActive, so the work is
     * skipped entirely while no activity is current.
     */
    void trackProduct(final InsiderProduct product) {
        try {
            showInappIfActive(new PendingAction() {
                @Override
                public void execute() {
                    SessionActions.trackProduct(product, sessionTracker);
                }
            });
        } catch (Exception e) {
            putException(e);
        }
    }

    void trackProductBatch(final InsiderProduct[] products) {
        try {
            showInappIfActive(new PendingAction() {
                @Override
                public void execute() {
                    SessionActions.trackProductBatch(products);
                }
            });
        } catch (Exception e) {
            putException(e);
        }
    }

    void trackProductList(final InsiderProduct[] products) {
        try {
            showInappIfActive(new PendingAction() {
                @Override
                public void execute() {
                    SessionActions.trackProductList(products);
                }
            });
        } catch (Exception e) {
            putException(e);
        }
    }

    void trackProductIds(final String[] productIDs) {
        try {
            showInappIfActive(new PendingAction() {
                @Override
                public void execute() {
                    SessionActions.trackProductIds(productIDs);
                }
            });
        } catch (Exception e) {
            putException(e);
        }
    }

    void syncUserData(final String userAgent) {
        try {
            UserActions.trackUserAction(payloadBuilder, userAgent);
        } catch (Exception e) {
            putException(e);
        }
    }


    /**
     * Stores and sends the new identifiers, then completes login with the id the server returns.
     * When the response is empty, storeIdentityResponse marks the request as pending and neither
     * login nor result runs.
     */
    void identifyUser(final InsiderIdentifiers insiderIdentifiers, final InsiderUser.InsiderIDResult result) {
        try {
            final String currentInsiderId = insiderUser.getInsiderID();
            storeIdentityResponse(insiderIdentifiers.getIdentifiers(), new InsiderUser.InsiderIDResult() {
                @Override
                public void insiderIDResult(String insiderID) {
                    // When the response id differs from the id held before the call, identity is
                    // refreshed from the saved identifiers, and the refreshed id is used for login
                    // and reported to result.
                    if (!currentInsiderId.equals(insiderID)) {
                        refreshIdentity(new IdentityCallback() {
                            @Override
                            public void onResult(String res) {
                                onLoginSuccess(res, insiderIdentifiers);
                                if (result != null) {
                                    result.insiderIDResult(res);
                                }
                            }
                        });
                        return;
                    }
                    onLoginSuccess(insiderID, insiderIdentifiers);
                    if (result != null) {
                        result.insiderIDResult(insiderID);
                    }
                }
            });
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * A null or empty id is ignored. Otherwise the pending flag is cleared, the id is stored, mls
     * is set true as a user attribute, and the identifiers are copied both into the stop payload
     * and into user attributes.
     */
    private void onLoginSuccess(String insiderId, InsiderIdentifiers insiderIdentifiers) {
        try {
            if (insiderId != null && insiderId.length() > 0) {
                getInsiderPrefs().edit().remove(PrefKeys.IDENTITY_REQUEST_PENDING).apply();
                insiderUser.setInsiderID(insiderId);
                insiderUser.setUserAttribute("mls", Boolean.TRUE, IntegrationWizard.ATTRIBUTE_SOURCE);

                insiderUser.setIdentifiersForStopPayload(insiderIdentifiers);
                insiderUser.setIdentifiersAsAttributes(insiderIdentifiers.getIdentifiers());
                EventLogger.log(LogEvent2.login, Log.INFO);
                InsiderLogger.logInfo("auth", "Login Successful", "{ 'insider_id': '" + insiderId + "' }", "InsiderCore-identityRequestSuccessHandler");
                EventLogger.log(LogEvent2.setUserIdentifierSuccess, Log.INFO, insiderId);
            }
        } catch (Exception e) {
            putException(e);
        }
    }

    /**
     * Logs the user out: the identifiers to leave with are attached to the payload, the user is
     * logged out, and a logout stop is sent on the main thread. Once the stop completes, a random
     * id is assigned and a new session starts.
     */
    void startSeparationProcess(final InsiderIdentifiers[] insiderIdentifiers,
                                InsiderUser.InsiderIDResult result) {
        try {
            // Order of the list: the identifiers already held for the stop payload come first,
            // then each non-empty set passed in; null or empty entries are skipped.
            ArrayList partnerIdsList = new ArrayList<>();
            Map savedUserIds = insiderUser.getUserIdentifiersForStopPayload();
            if (savedUserIds != null && !savedUserIds.isEmpty()) {
                partnerIdsList.add(new HashMap(savedUserIds));
            }

            if (insiderIdentifiers != null) {
                for (InsiderIdentifiers ids : insiderIdentifiers) {
                    if (ids != null && ids.getIdentifiers() != null && !ids.getIdentifiers().isEmpty()) {
                        partnerIdsList.add(ids.getIdentifiers());
                    }
                }
            }
            payloadBuilder.setLogoutIdentifiers(partnerIdsList);

            insiderUser.logout();
            runWithInappCheck(new PendingAction() {
                @Override
                public void execute() {
                    // Every outcome clears the logout identifiers, so they are not attached to
                    // later payloads. Only onComplete also creates the random id, starts a logout
                    // session and reports the new id.
                    stopSessionWithCallback(SessionStopReason.SESSION_STOP_REQUEST_REASON_LOGOUT, new StopCallback() {
                        @Override
                        public void onSuccess() {
                            payloadBuilder.setLogoutIdentifiers(null);
                        }

                        @Override
                        public void onComplete() {
                            payloadBuilder.setLogoutIdentifiers(null);
                            String insiderId = JsonUtils.createRandomInsiderId();
                            insiderUser.setInsiderID(insiderId);
                            startSessionWithReason(SessionStartReason.SESSION_START_REQUEST_REASON_LOGOUT);
                            if (result != null) {
                                result.insiderIDResult(insiderId);
                            }

                            InsiderLogger.logInfo("auth", "Logout and reset Insider ID completed.",
                                    "{ 'new_insider_id': '" + insiderId + "' }",
                                    "InsiderCore-startSeparationProcess");
                        }

                        @Override
                        public void onFailure() {
                            payloadBuilder.setLogoutIdentifiers(null);
                        }

                        @Override
                        public void onQueued() {
                            payloadBuilder.setLogoutIdentifiers(null);
                        }
                    });
                }
            });
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * The identifiers are saved before the request, so refreshIdentity and startSdkSession can
     * reuse them. A non-empty response goes to result; an empty one sets IDENTITY_REQUEST_PENDING
     * and result is not called.
     */
    private void storeIdentityResponse(Map userAgents, final InsiderUser.InsiderIDResult result) {
        try {
            final JSONObject params = new JSONObject(userAgents);
            getInsiderPrefs().edit().putString(PrefKeys.SAVED_IDENTIFIERS, params.toString()).apply();
            requestHandler.requestIdentity(insiderUser, params, new IdentityCallback() {

                @Override
                public void onResult(String res) {
                    if (res != null && res.length() > 0) {
                        if (result != null) {
                            result.insiderIDResult(res);
                        }
                    } else {
                        getInsiderPrefs().edit().putBoolean(PrefKeys.IDENTITY_REQUEST_PENDING, true).apply();
                    }
                }
            });
        } catch (Exception e) {
            putException(e);
        }
    }

    /**
     * Re-sends the saved identifiers, or '{}' when none are saved. A non-empty id clears the
     * pending flag and updates the id and identifiers. The callback receives the raw result
     * whether or not it was applied.
     */
    private void refreshIdentity(final IdentityCallback callback) {
        try {
            String identifiers = getInsiderPrefs().getString(PrefKeys.SAVED_IDENTIFIERS, "");
            if (identifiers.isEmpty()) {
                identifiers = "{}";
            }
            final JSONObject params = new JSONObject(identifiers);
            requestHandler.requestIdentity(insiderUser, params, new IdentityCallback() {

                @Override
                public void onResult(String res) {
                    if (res != null && !res.isEmpty()) {

                        getInsiderPrefs().edit().remove(PrefKeys.IDENTITY_REQUEST_PENDING).apply();
                        insiderUser.setInsiderID(res);
                        insiderUser.setIdentifiersForStopPayload(parseIdentifiers(params));
                        insiderUser.setIdentifiersAsAttributes(JsonUtils.toHashMap(params));
                    }
                    if (!JsonUtils.isValidInsiderId(res)) {
                        InsiderLogger.logInfo("common", "Received corrupted insider_id from ucd.", "{}", "InsiderCore-refreshIdentity");
                    }
                    EventLogger.log(LogEvent2.refreshIdentity, Log.INFO, "Insider ID: " + res);

                    callback.onResult(res);
                }
            });
        } catch (Exception e) {
            putException(e);
        }
    }

    /**
     * Unlike refreshIdentity, it sends no request when nothing is saved and reports an empty
     * string at once.
     */
    private void refreshAndStoreIdentity(final IdentityCallback callback) {
        try {
            String identifiers = getInsiderPrefs().getString(PrefKeys.SAVED_IDENTIFIERS, "");
            if (identifiers.isEmpty()) {
                callback.onResult("");
                return;
            }
            final JSONObject params = new JSONObject(identifiers);

            requestHandler.requestIdentity(insiderUser, params, new IdentityCallback() {

                @Override
                public void onResult(String res) {
                    if (res != null && !res.isEmpty()) {

                        getInsiderPrefs().edit().remove(PrefKeys.IDENTITY_REQUEST_PENDING).apply();
                        insiderUser.setInsiderID(res);
                        insiderUser.setIdentifiersForStopPayload(parseIdentifiers(params));
                        insiderUser.setIdentifiersAsAttributes(JsonUtils.toHashMap(params));
                    }

                    callback.onResult(res);
                    EventLogger.log(LogEvent2.refreshIdentity, Log.INFO, "New Insider ID: " + res);
                }
            });
        } catch (Exception e) {
            putException(e);
        }

    }

    /**
     * Maps stored short keys back to typed identifiers: em to email, pn to phone number, uuid to
     * user id. Any other key becomes a custom identifier without its c_ part, so c_tier with value
     * gold becomes custom identifier tier. On error an empty set is returned.
     */
    InsiderIdentifiers parseIdentifiers(JSONObject identifiersJson) {
        try {
            InsiderIdentifiers insiderIdentifiers = new InsiderIdentifiers();

            for (Iterator<String> iter = identifiersJson.keys(); iter.hasNext(); ) {
                final String key = iter.next();
                switch (key) {
                    case "em":
                        insiderIdentifiers.addEmail(String.valueOf(identifiersJson.get(key)));
                        break;
                    case "pn":
                        insiderIdentifiers.addPhoneNumber(String.valueOf(identifiersJson.get(key)));
                        break;
                    case "uuid":
                        insiderIdentifiers.addUserID(String.valueOf(identifiersJson.get(key)));
                        break;
                    default:
                        insiderIdentifiers.addCustomIdentifier(key.replaceFirst("c_", ""), String.valueOf(identifiersJson.get(key)));
                        break;
                }
            }

            return insiderIdentifiers;
        } catch (Exception e) {
            putException(e);
        }
        return new InsiderIdentifiers();
    }

    /**
     * Unlike startSessionAfterRefresh, the refresh here is skipped when no identifiers are saved;
     * the start request follows either way.
     */
    void startSessionRestart(final SessionStartReason reason) {
        try {
            refreshAndStoreIdentity(new IdentityCallback() {
                @Override
                public void onResult(String res) {
                    startSessionWithReason(reason);
                }
            });
        } catch (Exception e) {
            putException(e);
        }
    }

    /**
     * The network work runs on the scheduler and the response is applied on the main thread. An
     * error before the post leaves resObj null and leads to the fallback branch, so the
     * main-thread step still runs once the task has run.
     */
    void sendSessionStartRequest(final SessionStartReason reason, final StartCallback cb) {
        try {
            scheduler.execute(() -> {
                JSONObject resObj = null;
                String res = null;
                try {
                    // A flush start keeps the current session's start time; every other reason
                    // resets it.
                    if (reason != SessionStartReason.SESSION_START_REQUEST_REASON_FLUSH) {
                        payloadBuilder.setSessionStartTime(SystemClock.elapsedRealtime());
                    }
                    String endpoint = JsonUtils.getEndpoint(context,
                            "insider_custom_endpoint",
                            "insider_session_custom_start",
                            "insider_session_start");

                    // After a partner name change, queued requests are retried up to three times
                    // with growing delays instead of being sent once.
                    if (reason == SessionStartReason.SESSION_START_REQUEST_REASON_PARTNER_NAME_CHANGE) {
                        retryQueuedRequests(1);
                    } else {
                        JsonUtils.sendQueuedRequests(context);
                    }
                    JSONObject ucd = JsonUtils.buildSessionStartPayload(context, reason, insiderUser);
                    EventLogger.log(LogEvent2.sessionStartRequest, Log.INFO, String.valueOf(ucd));
                    res = JsonUtils.sendRequest(endpoint, ucd, context, false, RequestType.START).getBody();
                    resObj = JsonUtils.parseJson(res);
                } catch (Exception e) {
                    putException(e);
                }

                final JSONObject finalResObj = resObj;
                final String finalRes = res;
                mainHandler.post(() -> {
                    try {

                        // Set first, so events built by the branches below are recorded instead of
                        // queued.
                        sessionStartCompleted = true;
                        // With no parsable response the session still counts as started locally:
                        // queued events are replayed, periodic flushing is scheduled, and a
                        // session id is generated locally when none exists.
                        if (finalResObj == null) {
                            EventLogger.log(LogEvent2.sessionStartResponseError, Log.ERROR, String.valueOf(finalRes));// NOSONAR
                            if (reason != SessionStartReason.SESSION_START_REQUEST_REASON_FLUSH) {// NOSONAR

                                ServiceRegistry.getInstance().getSessionManager().onSessionStarted(null);
                                queueSessionEvent();

                                flushQueuedEvents();

                                FlushScheduler.schedule(context);
                            } else {
                                ServiceRegistry.getInstance().getSessionManager().onFlushStarted(null);
                                createEvent(PrefKeys.FLUSH_EVENT).build();
                            }
                            if (InsiderLogger.sessionId == null || InsiderLogger.sessionId.isEmpty()) {// NOSONAR
                                InsiderLogger.sessionId = JsonUtils.generateSessionId();
                                InsiderLogger.updateSessionId(InsiderLogger.sessionId);
                            }
                        } else {

                            EventLogger.log(LogEvent2.sessionStartResponse, Log.INFO, String.valueOf(finalRes));
                            if (reason != SessionStartReason.SESSION_START_REQUEST_REASON_FLUSH) {// NOSONAR

                                if (finalResObj.has("sdk_disabled")) {
                                    sdkDisabled = finalResObj.optBoolean("sdk_disabled");
                                    // When the server disables the SDK, nothing else in the
                                    // response is applied, no session event is queued, and the
                                    // callback still reports success followed by completion.
                                    if (sdkDisabled) {
                                        InsiderGeofence.removeGeofences();
                                        clearPushIntent();
                                        InsiderLogger.logInfo("push", "Pending push intent cleared due to SDK being disabled.", new JSONObject(), "InsiderCore-postStartRequest");
                                        if (cb != null) {
                                            cb.onSuccess();
                                            cb.onComplete();
                                        }
                                        return;
                                    }
                                }

                                if (finalResObj.has("passive_variables")) {
                                    ContentHelper.savePassiveVariables(context, finalResObj.getJSONArray("passive_variables"));
                                }
                                if (finalResObj.has("contents")) {
                                    ContentHelper.saveContents(context, finalResObj.getJSONArray("contents"));

                                    ContentHelper.trackContents(payloadBuilder, finalResObj.getJSONArray("contents"));
                                }
                                if (finalResObj.has("smart_recommendations")) {
                                    RecommendationEngine.saveSmartRecommendations(finalResObj.getJSONObject("smart_recommendations"));

                                    saveRecommendationEndpoints(finalResObj.getJSONObject("smart_recommendations"));
                                } else {
                                    // Without smart_recommendations, the stored endpoints are
                                    // removed.
                                    clearRecommendationEndpoints();
                                }
                                // reset_iid true replaces the id: a new one is generated, a
                                // non-empty new_id overrides it, and identity is then refreshed
                                // from the saved identifiers. reset_iid false only applies a
                                // non-empty new_id.
                                if (finalResObj.has("reset_iid")) {
                                    if (finalResObj.getBoolean("reset_iid")) {
                                        resetInsiderId();

                                        if (finalResObj.has("new_id") && finalResObj.getString("new_id").length() > 0) {
                                            setInsiderId(finalResObj.getString("new_id"));
                                        }
                                        refreshIdentity(new IdentityCallback() {
                                            @Override
                                            public void onResult(String newInsiderId) {
                                            }
                                        });
                                    } else {

                                        if (finalResObj.has("new_id") && finalResObj.getString("new_id").length() > 0) {
                                            setInsiderId(finalResObj.getString("new_id"));
                                        }
                                    }
                                }
                                if (finalResObj.has("amplification")) {

                                    AmplificationHelper amplificationHelper = new AmplificationHelper();
                                    if (finalResObj.getBoolean("amplification")) {
                                        amplificationHelper.setEnabled(getInsiderPrefs(), true);
                                        amplificationHelper.start(context);
                                    } else {
                                        amplificationHelper.setEnabled(getInsiderPrefs(), false);
                                        amplificationHelper.stop(context);
                                    }
                                }
                                // Logging is only ever switched on here; a false value leaves the
                                // current setting as it is.
                                if (finalResObj.has("is_logging_enabled") && finalResObj.getBoolean("is_logging_enabled")) {
                                    InsiderLogger.isLoggingEnabled = Boolean.TRUE;
                                }
                                if (finalResObj.has("log_flush_time_interval")) {
                                    // Only positive intervals are applied; zero or a negative
                                    // value keeps the previous one.
                                    if (finalResObj.getInt("log_flush_time_interval") > 0) {
                                        InsiderLogger.flushInterval = finalResObj.getInt("log_flush_time_interval");
                                    }
                                }

                                if (finalResObj.has("session_id") && finalResObj.getString("session_id").length() > 0) {
                                    InsiderLogger.sessionId = finalResObj.getString("session_id");
                                    InsiderLogger.updateSessionId(InsiderLogger.sessionId);
                                }
                                if (finalResObj.has("data_flushing_time_interval")) {
                                    int dataFlushInterval = finalResObj.getInt("data_flushing_time_interval");
                                    FlushScheduler.setInterval(context, dataFlushInterval);
                                }
                                // Scheduled after any new interval has been set, on every
                                // successful non-flush start.
                                FlushScheduler.schedule(context);

                                // In-app state is loaded and the session manager notified before
                                // the session-start event is queued and queued events are
                                // replayed. The pending push intent is then handled, now that
                                // sessionStartCompleted is true.
                                inAppManager.loadState(getInsiderPrefs());
                                ServiceRegistry.getInstance().getSessionManager().onSessionStarted(finalResObj);
                                queueSessionEvent();

                                flushQueuedEvents();

                                if (currentActivity != null) {
                                    handlePushIntent(currentActivity);
                                }
                                if (SdkConfig.geofenceEnabled && SdkConfig.locationPermissionGranted) {
                                    EventLogger.log(LogEvent2.startTrackingGeofence, Log.INFO);
                                    startGeofence();
                                }
                                new InsiderLogger(context);
                                notifySessionStarted();
                                if (cb != null) {
                                    cb.onSuccess();
                                    cb.onComplete();
                                }
                            } else {
                                // Flush Request.
                                ServiceRegistry.getInstance().getSessionManager().onFlushStarted(finalResObj);
                                createEvent(PrefKeys.FLUSH_EVENT).build();
                                if (cb != null) {
                                    cb.onSuccess();
                                    cb.onComplete();
                                }
                            }
                        }
                    } catch (Exception e) {
                        // If applying the response throws, the session manager is still told that
                        // the session or flush started, with null, and the callback gets onFailure
                        // followed by onComplete.
                        if (reason != SessionStartReason.SESSION_START_REQUEST_REASON_FLUSH) {
                            ServiceRegistry.getInstance().getSessionManager().onSessionStarted(null);
                        } else {
                            ServiceRegistry.getInstance().getSessionManager().onFlushStarted(null);
                        }
                        notifySessionStarted();

                        putException(e);
                        if (cb != null) {
                            cb.onFailure();
                            cb.onComplete();
                        }
                    }
                });
            });
        } catch (Exception e) {
            // Reached only when handing the task to the scheduler throws, as an executor does once
            // it has been shut down.
            notifySessionStarted();
            putException(e);
        }
    }

    void saveRecommendationEndpoints(JSONObject jsonObject) {
        try {
            cachePrefs.edit().putString("insider_recommendation_endpoints", String.valueOf(jsonObject)).apply();
        } catch (Exception e) {
            putException(e);
        }
    }

    void syncUserAttributes(ConcurrentHashMap userAttributes) {
        try {
            payloadBuilder.setUserAttributes(userAttributes);
        } catch (Exception e) {
            putException(e);
        }
    }

    void getRecommendations(final int resultsLimit, final String filter, final InsiderProduct baseProduct, final String recommendationContext, final RecommendationEngine.SmartRecommendation recommendationRequest) {
        try {
            RecommendationEngine.getSmartRecommendations(context, resultsLimit, filter, recommendationContext, baseProduct, productManager, recommendationRequest);
        } catch (Exception e) {
            putException(e);
        }
    }

    void queueProducts(final int recommendationsId, final InsiderProduct product) {
        try {
            productManager.addRecommendedProduct(recommendationsId, product);
        } catch (Exception e) {
            putException(e);
        }
    }

    void clearSessionDataAll() {
        try {
            DataActions.trackDataAction(payloadBuilder);
        } catch (Exception e) {
            putException(e);
        }
    }

    /**
     * Requests message center entries for a date range; nothing is sent when the SDK is disabled
     * or the builder is missing.
     */
    void getMessageCenterData(final Date startDate, Date endDate,
                              final int limit, final MessageCenterData messageCenterData) {
        try {
            if (sdkDisabled || payloadBuilder == null) {
                return;
            }

            JSONObject logParams = new JSONObject().put("start_date", startDate).put("end_date", endDate).put("limit", limit);
            InsiderLogger.logInfo("message_center", "Message center data requested.", logParams, "InsiderCore-getMessageCenterData");

            // Rejected when partnerName is empty, either date is null, or the range is empty or
            // reversed; equal start and end dates are refused too.
            if (SdkConfig.partnerName.length() == 0 || startDate == null || endDate == null || startDate.equals(endDate) || endDate.before(startDate)) {
                InsiderLogger.logError("message_center", "Dates are not valid.", logParams, "InsiderCore-getMessageCenterData");
                return;
            }

            // Dates are sent as whole seconds: 90,500 ms becomes 90, because integer division
            // drops the remainder.
            JSONObject payload = payloadBuilder.buildMessageCenterPayload(startDate.getTime() / 1000, endDate.getTime() / 1000, limit, insiderUser.getUDID(), insiderUser.getInsiderID());
            EventLogger.log(LogEvent2.getMessageCenterData, Log.INFO, payload);

            requestHandler.getMessageCenterData(payload, messageCenterData);
        } catch (Exception e) {
            putException(e);
        }
    }


    /**
     * A purchase needs a valid product and a non-empty transaction id. The transaction id becomes
     * the product's sale id before the purchase is added, and a confirmation_page_view event
     * carrying the product summary is tagged.
     */
    void trackPurchase(String transactionId, InsiderProduct purchasedProduct) {
        try {
            if (purchasedProduct == null || !purchasedProduct.isProductValid() || transactionId == null || transactionId.length() == 0) {
                return;
            }
            purchasedProduct.setSaleID(transactionId);

            payloadBuilder.addPurchase(purchasedProduct);
            payloadBuilder.onPurchase();

            buildProductMap(purchasedProduct.getProductID(), purchasedProduct.getUnitPrice());
            Map<String, Object> productSummary = purchasedProduct.getProductSummary();
            createEvent("confirmation_page_view").addParameters(productSummary).build();

            productManager.onProductPurchased(purchasedProduct);
            EventLogger.log(LogEvent2.itemPurchased, Log.INFO, purchasedProduct.getProductSummary());
        } catch (Exception e) {
            putException(e);
        }
    }

    private void buildProductMap(String id, double price) {
        new HashMap<>().put("product_id", id);
    }

    void trackProductAddInternal(final int productID, final int quantity) {
        try {
            if (sdkDisabled) {
                return;
            }

            payloadBuilder.trackProductAdd(productID, quantity);
        } catch (Exception e) {
            putException(e);
        }
    }


    void trackProductAdd(final InsiderProduct product) {
        try {
            UserActions.trackProductAction(payloadBuilder, product, productManager);
        } catch (Exception e) {
            putException(e);
        }
    }

    void trackProductData(final InsiderProduct product) {
        try {
            DataActions.trackProductData(payloadBuilder, product, productManager);
        } catch (Exception e) {
            putException(e);
        }
    }

    void trackIntent(Intent intent, String... customURLWhiteList) {
        try {
            payloadBuilder.trackIntent(intent, customURLWhiteList);
        } catch (Exception e) {
            putException(e);
        }
    }

    /**
     * Unlike showInappIfActive, this always posts to the main thread, does not require the in-app
     * to be removable, and runs the action at once when no activity is current.
     */
    void runWithInappCheck(final PendingAction callbackAction) {
        try {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (currentActivity != null) {
                            String activityName = currentActivity.getClass().getSimpleName();
                            if (inAppManager.isInappDisplayed(activityName)) {
                                showInappWithCallback(true, callbackAction);
                            } else {
                                if (callbackAction != null) {
                                    callbackAction.execute();
                                }
                            }
                        } else {
                            if (callbackAction != null) {
                                callbackAction.execute();
                            }
                        }
                    } catch (Exception e) {
                        Insider.Instance.putException(e);
                    }
                }
            });
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Runs on the calling thread. When no activity is current, the action is skipped rather than
     * run.
     */
    void showInappIfActive(final PendingAction callbackAction) {
        try {
            if (currentActivity == null) {
                return;
            }
            String activityName = currentActivity.getClass().getSimpleName();
            if (inAppManager.isInappDisplayed(activityName) && inAppManager.isInappRemovable(activityName)) {
                showInappWithCallback(true, callbackAction);
            } else {
                callbackAction.execute();
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * The action is handed to InAppManager.removeInapp. When the SDK is disabled, no activity is
     * current or shouldRemove is false, nothing here runs or passes on the action.
     */
    void showInappWithCallback(boolean shouldRemove, PendingAction callbackAction) {
        if (!sdkDisabled) {
            try {
                if (currentActivity != null && shouldRemove) {
                    inAppManager.removeInapp(currentActivity.getClass().getSimpleName(), callbackAction);
                    EventLogger.log(LogEvent2.removeInapp, Log.INFO);
                }
            } catch (Exception e) {
                putException(e);
            }
        }
    }

    /**
     * Excluded screens are skipped; otherwise the activity is prepared before its in-app message
     * is removed.
     */
    void removeInappForActivity(Activity activity, PendingAction callbackAction) {
        try {
            if (!sdkDisabled && activity != null) {
                String activityName = activity.getClass().getSimpleName();
                if (!isExcludedScreen(activityName)) {
                    ActivityHelper.prepareForInappRemoval(activity);
                    inAppManager.removeInappFromActivity(activityName, callbackAction);
                }
            }
        } catch (Exception e) {
            putException(e);
        }
    }

    /**
     * resetSdk removes the stored partner name, so the new name is saved after it.
     */
    void setPartnerNameInternal(String partnerName) {
        try {
            SdkConfig.partnerName = partnerName;
            resetSdk();
            saveStoredPartnerName(partnerName);
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * A null or empty name is not stored, leaving the key that resetSdk removed absent.
     */
    void saveStoredPartnerName(String partnerName) {
        try {
            if (partnerName != null && partnerName.length() != 0) {
                getInsiderPrefs().edit().putString(PrefKeys.PARTNER_NAME, partnerName).apply();
            }
        } catch (Exception e) {
            putException(e);
        }
    }

    /**
     * Spaces are removed only for the length check; the token is stored as given. Example: ' a b '
     * becomes 'ab', length 2, and is ignored. BLACKLISTED is logged but not stored.
     */
    void setPushToken(String pushToken) {
        if (pushToken != null) {
            try {
                String trimmedToken = pushToken.replace(" ", "");
                if (trimmedToken != "" && trimmedToken.length() >= 3) {
                    EventLogger.log(LogEvent2.getPushToken, Log.INFO, "Push token", pushToken);
                    if (!pushToken.equals("BLACKLISTED")) {
                        insiderUser.setPushToken(pushToken);
                    }
                }
            } catch (Exception e) {
                putException(e);
            }
        }
    }

    /**
     * This setter and the font setters below only change process-wide SdkConfig values; nothing is
     * written to preferences.
     */
    void enableIpCollection(boolean collectIP) {
        try {
            SdkConfig.ipCollectionEnabled = collectIP;
            EventLogger.log(LogEvent2.enableIpCollection, Log.INFO, collectIP);
        } catch (Exception e) {
            putException(e);
        }
    }

    void enableLocationCollection(boolean collectLocation) {
        try {
            SdkConfig.locationCollectionEnabled = collectLocation;
            EventLogger.log(LogEvent2.enableLocationCollection, Log.INFO, collectLocation);
        } catch (Exception e) {
            putException(e);
        }
    }

    void enableCarrierCollection(boolean collectCarrier) {
        try {
            SdkConfig.carrierCollectionEnabled = collectCarrier;
            EventLogger.log(LogEvent2.enableCarrierCollection, Log.INFO, collectCarrier);
        } catch (Exception e) {
            putException(e);
        }
    }

    void setCustomRegularFont(Typeface typeface) {
        try {
            SdkConfig.regularFont = typeface;
            EventLogger.log(LogEvent2.setCustomRegularFont, Log.INFO, String.valueOf(typeface));
        } catch (Exception e) {
            putException(e);
        }
    }

    void setCustomBoldFont(Typeface typeface) {
        try {
            SdkConfig.boldFont = typeface;
            EventLogger.log(LogEvent2.setCustomBoldFont, Log.INFO, String.valueOf(typeface));
        } catch (Exception e) {
            putException(e);
        }
    }

    void setCustomItalicFont(Typeface typeface) {
        try {
            SdkConfig.italicFont = typeface;
            EventLogger.log(LogEvent2.setCustomItalicFont, Log.INFO, String.valueOf(typeface));
        } catch (Exception e) {
            putException(e);
        }
    }

    /**
     * A null position falls back to RIGHT, while the log records the argument as passed.
     */
    void setInternalBrowserCloseButtonPosition(CloseButtonPosition buttonPosition) {
        try {

            if (buttonPosition == null) {
                SdkConfig.closeButtonPosition = CloseButtonPosition.RIGHT;
            } else {
                SdkConfig.closeButtonPosition = buttonPosition;
            }
            EventLogger.log(LogEvent2.setInternalBrowserCloseButtonPosition, Log.INFO, buttonPosition);
        } catch (Exception e) {
            putException(e);
        }
    }

    /**
     * On any error the caller's default value is returned; the five content and optimization
     * getters below behave the same way.
     */
    String getContentString(String optContentId, String optInsiderFieldName, ContentOptimizerDataType dataType) {
        try {
            return ContentOptimizer.getContent(payloadBuilder, getInsiderPrefs(), optContentId, optInsiderFieldName, dataType);
        } catch (Exception e) {
            putException(e);
        }
        return optInsiderFieldName;
    }

    int getContentInt(String optContentId, int optInsiderFieldName, ContentOptimizerDataType dataType) {
        try {
            return ContentOptimizer.getContent(payloadBuilder, getInsiderPrefs(), optContentId, optInsiderFieldName, dataType);
        } catch (Exception e) {
            putException(e);
        }
        return optInsiderFieldName;
    }

    boolean getContentBoolean(String optContentId, boolean optInsiderFieldName, ContentOptimizerDataType dataType) {
        try {
            return ContentOptimizer.getContent(payloadBuilder, getInsiderPrefs(), optContentId, optInsiderFieldName, dataType);
        } catch (Exception e) {
            putException(e);
        }
        return optInsiderFieldName;
    }

    String getOptimizedString(String optContentId, String optInsiderFieldName, ContentOptimizerDataType dataType) {
        try {
            return ContentOptimizer.getOptimized(payloadBuilder, getInsiderPrefs(), optContentId, optInsiderFieldName, dataType);
        } catch (Exception e) {
            putException(e);
        }
        return optInsiderFieldName;
    }

    int getOptimizedInt(String optContentId, int optInsiderFieldName, ContentOptimizerDataType dataType) {
        try {
            return ContentOptimizer.getOptimized(payloadBuilder, getInsiderPrefs(), optContentId, optInsiderFieldName, dataType);
        } catch (Exception e) {
            putException(e);
        }
        return optInsiderFieldName;
    }

    boolean getOptimizedBoolean(String optContentId, boolean optInsiderFieldName, ContentOptimizerDataType dataType) {
        try {
            return ContentOptimizer.getOptimized(payloadBuilder, getInsiderPrefs(), optContentId, optInsiderFieldName, dataType);
        } catch (Exception e) {
            putException(e);
        }
        return optInsiderFieldName;
    }

    /**
     * Invalid input gives a placeholder product with empty fields, price 0 and a false validity
     * flag; the summary is logged in both cases.
     */
    InsiderProduct createProduct(String productId, String productName, String[] productCategories, String currency, double price, String productImageURL) {
        InsiderProduct product = new InsiderProduct("", "", new String[0], "", 0.0, "", false);

        if (isValidProduct(productId, productName, productCategories, currency, price, productImageURL)) {
            product = new InsiderProduct(productId, productName, productCategories, currency, price, productImageURL, true);
        }

        EventLogger.log(LogEvent2.createNewProduct, Log.INFO, product.getProductSummary());

        return product;
    }

    /**
     * Only data that URLUtil accepts as a URL is resolved, with at most five requests.
     */
    void handleDeepLinkIntent(Intent intent) {
        try {
            if (intent != null && intent.getData() != null && URLUtil.isValidUrl(intent.getData().toString())) {
                resolveDeepLink(intent.getData().toString(), 5);// NOSONAR

            }
        } catch (Exception e) {
            putException(e);
        }
    }

    /**
     * Follows redirects by hand on the scheduler thread. Example: a link that answers 301, then
     * 302, then 200 takes three requests, with the counter going from 0 to 2, and ends at the
     * third URL. At five redirects the loop stops with the last Location unrequested.
     */
    private void resolveDeepLink(String link, int maxRedirections) {
        scheduler.execute(() -> {
            String resolvedUrl = link;
            int counter = 0;
            while (counter < maxRedirections) {// NOSONAR
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(resolvedUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    // Set the connect and read timeouts to 5 seconds
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestMethod("GET");
                    connection.connect();
                    connection.getInputStream();

                    // The Location header is taken whenever present; the loop continues only when
                    // the code is 301 or 302.
                    String loc = connection.getHeaderField("Location");// NOSONAR
                    if (loc != null) {
                        resolvedUrl = connection.getHeaderField("Location");// NOSONAR
                    }

                    boolean newUrlAvailable = connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM ||
                            connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP;// NOSONAR
                    connection.disconnect();

                    if (newUrlAvailable) {
                        counter++;
                        continue;
                    }
                } catch (Exception e) {
                    // Errors, including HTTP error codes that make getInputStream throw, end the
                    // loop with the last URL reached.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                break;
            }

            // Only a valid URL whose query holds isIns=1 is recorded as the universal link.
            if (URLUtil.isValidUrl(resolvedUrl) && isInsiderLink(resolvedUrl)) {
                payloadBuilder.setUniversalLink(resolvedUrl);

                EventLogger.log(LogEvent2.universalLinkHasBeenSet, Log.INFO, resolvedUrl);
            }
        });
    }


    /**
     * Matches the pair exactly: isIns=1 passes, while isIns=01 or isIns=1=2 do not. A URL without
     * a query makes getQuery return null, which throws and yields false.
     */
    private boolean isInsiderLink(String url) {
        try {
            URL parsedUrl = new URL(url);
            String[] queries = parsedUrl.getQuery().split("&");
            for (String query : queries) {
                String[] keyValue = query.split("=");
                if (keyValue.length == 2) {
                    String key = keyValue[0];
                    String value = keyValue[1];
                    if (key.equals("isIns") && value.equals("1")) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            putException(e);
        }
        return false;
    }

    /**
     * Removes the current in-app, sends the session-stop payload and, once that request completes,
     * deletes the session data that storeSessionData kept.
     */
    void stopSession() {
        try {
            if (payloadBuilder != null) {
                if (currentActivity != null) {
                    inAppManager.removeInapp(currentActivity.getClass().getSimpleName(), null);
                }
                stopSessionWithCallback(SessionStopReason.SESSION_STOP_REQUEST_REASON_SESSION_STOP, new StopCallback() {

                    @Override
                    public void onComplete() {
                        clearSessionData();
                    }

                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure() {
                    }

                    @Override
                    public void onQueued() {
                    }
                });

                // Cleared right after the stop is requested. Every Runnable posted through
                // mainHandler is dropped too, including delayed in-app runnables and the
                // one-second showInapp retry, and the next resumed activity counts as a first
                // entry in setCurrentActivity.
                currentActivity = null;
                mainHandler.removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {
            putException(e);
        }
    }

    /**
     * Flush reasons go to flushData and ignore cb; all other reasons go to postStopData.
     * lastStopReason is recorded in both cases.
     */
    synchronized void stopSessionWithCallback(SessionStopReason reason, StopCallback cb) {
        if (reason == SessionStopReason.SESSION_STOP_REQUEST_REASON_FLUSH) {
            flushData();
        } else {
            postStopData(reason, cb);
        }
        SdkConfig.lastStopReason = reason;
    }

    void postStopData(SessionStopReason reason, StopCallback cb) {
        try {
            // Periodic flushing is cancelled before the permit check, so a rejected second call
            // still stops it.
            FlushScheduler.cancel();

            // One permit, held until the request completes: one stop at a time. A second caller does not
            // wait. It logs a warning and returns without calling cb, so a caller that depends on
            // cb.onComplete gets nothing back in that case.
            if (!stopSemaphore.tryAcquire()) {// NOSONAR

                InsiderLogger.logWarning("warn", "postStopData method is already running, exiting without waiting.", "{}", "InsiderCore-postStopData");
                return;
            }

            // From here on, buildEvent queues events until the next start response.
            sessionStartCompleted = false;

            insiderUser.fillDeviceAttributes(deviceInfo);
            payloadBuilder.setDisplayedInapps(inAppManager.getDisplayedInapps());
            clearTestContents();
            clearTagEvents();
            payloadBuilder.finalizeSession();
            // Displayed in-apps are set again after finalizeSession and then cleared from the
            // manager, so the next session starts with none recorded.
            payloadBuilder.setDisplayedInapps(inAppManager.getDisplayedInapps());
            inAppManager.clearDisplayedInapps();
            JSONObject payload = payloadBuilder.buildStopPayload(insiderUser.getInsiderID(), reason);
            long timestamp = payload.getLong("timestamp");

            if (payload.has("custom_events")) {
                // Events with an empty name or params that are not an object are removed from the
                // payload before sending.
                payload.put("custom_events", filterInvalidEventParams(payload.getJSONArray("custom_events")));
            }

            payloadBuilder.clearSessionEvents();
            // A duplicate timestamp gives the permit back at once, since no request exists to call
            // onComplete.
            if (timestamp == lastStopTimestamp) {
                stopSemaphore.release();
                InsiderLogger.logError("error", "Multiple sent stop payload.", "{ 'is_stop_life_cycle': '" + isStopLifecycle + "', 'stop_payload_running_count': '" + stopPayloadRunningCount + "', 'timestamp': '" + lastStopTimestamp + "' }", "InsiderCore-postStopData");
            } else {
                EventLogger.log(LogEvent2.sessionStopRequest, Log.INFO, String.valueOf(payload));
                requestHandler.sendStop(payload, new StopCallback() {
                    @Override
                    public void onComplete() {
                        try {
                            if (cb != null) {
                                cb.onComplete();
                            }
                        } catch (Exception e) {
                            putException(e);
                        } finally {
                            stopSemaphore.release();
                        }
                    }

                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure() {
                    }

                    @Override
                    public void onQueued() {
                    }
                });
            }
            // Recorded even when the payload was skipped as a duplicate.
            lastStopTimestamp = timestamp;
            isStopLifecycle = false;
        } catch (Exception e) {
            putException(e);
            // An exception gives the permit back, so later stops are not blocked.
            stopSemaphore.release();
        }
    }

    /**
     * retryNo 1, 2 and 3 wait 2000, 4000 and 6000 ms. Each run schedules the next only while the
     * queue preferences still hold entries, and retryNo 4 ends the chain, so the third retry runs
     * about 12 seconds after the first call.
     */
    private synchronized void retryQueuedRequests(final int retryNo) {
        long RETRY_COUNT_MAX = 3;
        long RETRY_DELAY_MS = 2000;
        long delay = (long) retryNo * RETRY_DELAY_MS;
        try {
            if (retryNo <= RETRY_COUNT_MAX) {// NOSONAR

                scheduler.schedule(() -> {
                    try {
                        SharedPreferences queuePref = PrefsHelper.getSharedPreferences(context, QueueKey.INSIDER_QUEUE.getKey());
                        boolean hasMoreRequestToSend = queuePref.getAll().keySet().size() > 0;
                        if (hasMoreRequestToSend) {

                            EventLogger.log(LogEvent2.retriedQueuedRequests, Log.INFO, retryNo);
                            JsonUtils.sendQueuedRequests(context);
                            retryQueuedRequests(retryNo + 1);
                        } else {
                            EventLogger.log(LogEvent2.finishedRetriedRequests, Log.INFO);
                        }
                    } catch (Exception e) {
                        Insider.Instance.putException(e);
                    }
                }, delay, TimeUnit.MILLISECONDS);
            } else {
                EventLogger.log(LogEvent2.finishedRetriedRequests, Log.INFO);
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Keeps an event only when event_name is non-empty and event_params is a JSON object. Example:
     * an event with params given as a string is dropped. If reading the array throws, the
     * unfiltered array is returned.
     */
    private JSONArray filterInvalidEventParams(JSONArray events) {
        try {
            JSONArray filteredEvents = new JSONArray();
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                String eventName = event.optString("event_name");
                boolean isValid = true;

                if (JsonUtils.isNullOrEmpty(eventName)) {
                    InsiderLogger.logError("error", "Event name is empty.", event, "InsiderCore-filterInvalidEventParams");
                    isValid = false;
                }

                // optJSONObject returns null when the key is missing or holds something other than
                // an object, so both cases fail the instanceof check.
                Object parameters = event.optJSONObject("event_params");
                if (!(parameters instanceof JSONObject)) {
                    InsiderLogger.logError("error", "Invalid parameters structure.", event, "InsiderCore-filterInvalidEventParams");
                    isValid = false;
                }

                if (isValid) {
                    filteredEvents.put(event);
                }
            }

            return filteredEvents;
        } catch (Exception e) {
            putException(e);
        }
        return events;
    }

    void setUserIdentifiers(Map partnerNames) {
        try {
            payloadBuilder.setUserIdentifiers(partnerNames);
        } catch (Exception e) {
            putException(e);
        }
    }

    /**
     * Exceptions are normally recorded in the payload builder. While payloadBuilder is null, for
     * instance early in the constructor, that call throws and the message is logged instead.
     */
    void putException(Exception e) {
        try {
            payloadBuilder.putException(e);
        } catch (Exception e2) {
            EventLogger.log(LogEvent2.exception, Log.ERROR, e.getMessage());
            InsiderLogger.logError("exception", "Exception captured.", "{ 'error': '" + e.getMessage() + "' }", "InsiderCore-putException");
        }
    }

    /**
     * Compares the simple class name against the internal browser and in-app activity names; null
     * is never excluded.
     */
    Boolean isExcludedScreen(String activityName) {
        return activityName != null && (activityName.equals(PrefKeys.INTERNAL_BROWSER_ACTIVITY) || activityName.equals(PrefKeys.INAPP_ACTIVITY));
    }


    /**
     * Runs on the main thread after the delay posted by checkInapp. A frequency-capped message is
     * only logged. One that opens its own activity is launched there when the manager allows it;
     * any other is passed to showInapp for the current activity.
     */
    private class InappRunnable implements Runnable {
        private final InAppMessage inAppMessage;
        private final InsiderEvent event;

        InappRunnable(InAppMessage inappMessage, InsiderEvent event) {
            this.inAppMessage = inappMessage;
            this.event = event;
        }

        @Override
        public void run() {
            try {
                // The cap is checked against the cache preferences field that the constructor
                // filled.
                if (inAppManager.isFrequencyCapped(inAppMessage, cachePrefs)) {

                    InsiderLogger.logInfo("inapp", InAppLogType.FREQUENCY_IS_CAPPED.getMessage(), new JSONObject().put("inapp_id", inAppMessage.getInappId()).put("variant_id", inAppMessage.getVariantId()).put("activity_name", currentActivity.getClass().getSimpleName()), "InsiderCore-Runnable");
                    return;
                }
                InAppManager.prepare(currentActivity);

                if (inAppMessage.opensNewActivity() && inAppManager.canOpenInappActivity(currentActivity)) {
                    JsonUtils.openActivity(currentActivity, PrefKeys.INAPP_ACTIVITY_CLASS, event, true);

                    InsiderLogger.logError("inapp", "Opened new activity for Inapp.", "{ 'inapp_id': '" + inAppMessage.getInappId() + "', 'variant_id': '" + inAppMessage.getVariantId() + "'}", "InappRunnable-run");
                    return;
                }
                showInapp(inAppMessage, event);
            } catch (Exception e) {
                putException(e);
            }
        }

    }
}
