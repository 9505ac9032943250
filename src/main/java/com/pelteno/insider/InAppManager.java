package com.pelteno.insider;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows in-apps as a view over the activity's content, at most one per activity, and records the
 * displayed ones for the stop payload. Tapping an in-app removes it. An in-app the user has
 * disabled stays blocked, also in later sessions once loadState has given the preferences.
 */
class InAppManager {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, View> overlays = new ConcurrentHashMap<>();
    private final Map<String, InAppMessage> shown = new ConcurrentHashMap<>();
    private final Set<String> blocked = ConcurrentHashMap.newKeySet();
    private volatile JSONArray displayedInapps = new JSONArray();
    private volatile SharedPreferences prefs;
    private volatile Activity activity;
    private volatile SessionManager sessionManager;
    private volatile PushService pushService;

    void setActivity(Activity activity) {
        this.activity = activity;
    }

    void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    void setPushService(PushService pushService) {
        this.pushService = pushService;
    }

    void loadState(SharedPreferences prefs) {
        this.prefs = prefs;
        blocked.addAll(prefs.getStringSet("blocked_inapps", Collections.emptySet()));
    }

    /**
     * Hides the keyboard, so it does not cover the in-app.
     */
    static void prepare(Activity activity) {
        InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (input != null) {
            input.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * Only the activity the manager was last given, while it is not finishing.
     */
    boolean canOpenInappActivity(Activity current) {
        return current != null && current == activity && !current.isFinishing();
    }

    /**
     * Each check that passes counts as a display of the in-app on this install.
     */
    boolean isFrequencyCapped(InAppMessage inapp, SharedPreferences cachePrefs) {
        String key = "inapp_displays_" + inapp.getInappId();
        int displays = cachePrefs.getInt(key, 0);
        if (inapp.getFrequencyCap() > 0 && displays >= inapp.getFrequencyCap()) {
            InAppState.isInappOnScreen = false;
            return true;
        }
        cachePrefs.edit().putInt(key, displays + 1).apply();
        return false;
    }

    /**
     * Runs on the main thread. A blocked in-app, or one arriving after the session ended, is not
     * shown.
     */
    void showInapp(InAppMessage inapp, InsiderEvent event, Activity current) throws Exception {
        String activityName = current.getClass().getSimpleName();
        if (blocked.contains(String.valueOf(inapp.getInappId())) || sessionManager == null || !sessionManager.isActive()) {
            InAppState.isInappOnScreen = false;
            return;
        }
        TextView view = new TextView(current);
        view.setText(inapp.getText());
        view.setTypeface(SdkConfig.regularFont);
        view.setOnClickListener(v -> removeInapp(activityName, null));
        ((ViewGroup) current.findViewById(android.R.id.content)).addView(view);
        overlays.put(activityName, view);
        shown.put(activityName, inapp);
        displayedInapps.put(new JSONObject().put("inapp_id", inapp.getInappId()).put("variant_id", inapp.getVariantId()).put("event_name", event.getName()));
        Insider.Instance.insiderCore.queueInapp(inapp);
    }

    boolean isInappDisplayed(String activityName) {
        return overlays.containsKey(activityName);
    }

    /**
     * Removable while its view is still attached.
     */
    boolean isInappRemovable(String activityName) {
        View view = overlays.get(activityName);
        return view != null && view.getParent() != null;
    }

    /**
     * The view goes on the main thread; the callback runs after it, also with no in-app shown.
     */
    void removeInapp(String activityName, PendingAction callback) {
        View view = overlays.remove(activityName);
        shown.remove(activityName);
        Runnable removal = () -> {
            if (view != null) {
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                InAppState.isInappOnScreen = false;
            }
            if (callback != null) {
                callback.execute();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            removal.run();
        } else {
            mainHandler.post(removal);
        }
    }

    void removeInappSilently(String activityName) {
        removeInapp(activityName, null);
    }

    void removeInappFromActivity(String activityName, PendingAction callback) {
        removeInapp(activityName, callback);
    }

    /**
     * Removes the activity's in-app and blocks it from now on.
     */
    void disableInapp(String activityName, int reason) {
        InAppMessage inapp = shown.get(activityName);
        if (inapp != null) {
            blocked.add(String.valueOf(inapp.getInappId()));
            if (prefs != null) {
                prefs.edit().putStringSet("blocked_inapps", new HashSet<>(blocked)).apply();
            }
            InsiderLogger.logInfo("inapp", "In-app disabled.", "{ 'inapp_id': '" + inapp.getInappId() + "', 'reason': '" + reason + "' }", "InAppManager-disableInapp");
        }
        removeInapp(activityName, null);
    }

    JSONArray getDisplayedInapps() {
        return displayedInapps;
    }

    /**
     * Starts a new record. A builder that was given the old one keeps it.
     */
    void clearDisplayedInapps() {
        displayedInapps = new JSONArray();
    }

    /**
     * Removes every in-app on screen.
     */
    void reset() {
        for (String activityName : overlays.keySet()) {
            removeInapp(activityName, null);
        }
        InAppState.isInappOnScreen = false;
    }
}
