package com.pelteno.insider;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.google.firebase.FirebaseApp;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Helpers of the SDK: JSON conversion, IDs and name checks, endpoints, requests with their retry
 * queue, start payloads, and the device checks behind push, location and geofence.
 */
class JsonUtils {

    static boolean isLocationPermissionGranted(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    static HashMap<String, Object> toHashMap(JSONObject json) {
        HashMap<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.opt(key));
        }
        return map;
    }

    static JSONObject mapToJson(Map<?, ?> map) {
        return map == null ? new JSONObject() : new JSONObject(map);
    }

    /**
     * Counts the sessions of this install. The count goes with every start payload.
     */
    static void handleSessionStart(Context context) {
        SharedPreferences prefs = PrefsHelper.getSharedPreferences(context, "Insider");
        prefs.edit().putInt("session_count", prefs.getInt("session_count", 0) + 1).apply();
    }

    /**
     * A new ID drawn from the device's Android ID and the clock, so two calls never give the same
     * one.
     */
    static String generateInsiderId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return UUID.nameUUIDFromBytes((androidId + System.nanoTime()).getBytes(StandardCharsets.UTF_8)).toString().toUpperCase(Locale.ROOT);
    }

    static String createRandomInsiderId() {
        return UUID.randomUUID().toString().toUpperCase(Locale.ROOT);
    }

    static String generateSessionId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Insider IDs are UUIDs, with or without dashes.
     */
    static boolean isValidInsiderId(String insiderId) {
        return insiderId != null && insiderId.matches("[0-9A-Fa-f-]{32,36}");
    }

    /**
     * Lower-case letters, digits and underscores, 1 to 64 of them.
     */
    static boolean isValidEventName(String name) {
        return name != null && name.matches("[a-z0-9_]{1,64}");
    }

    static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Null for null, empty or malformed text.
     */
    static JSONObject parseJson(String text) {
        try {
            return text == null ? null : new JSONObject(text);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * With the boolean meta-data customFlagKey set in the manifest, the URL in meta-data customKey
     * is used. Otherwise the base URL setting (SdkConfig.BASE_URL_PROPERTY) plus a path made from
     * defaultKey: "insider_session_start" becomes "/session/start".
     */
    static String getEndpoint(Context context, String customFlagKey, String customKey, String defaultKey) {
        Bundle meta = null;
        try {
            meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Insider.Instance.putException(e);
        }
        if (meta != null && meta.getBoolean(customFlagKey) && !isNullOrEmpty(meta.getString(customKey))) {
            return meta.getString(customKey);
        }
        return SdkConfig.baseUrl() + "/" + defaultKey.replaceFirst("^insider_", "").replace('_', '/');
    }

    static JSONObject buildGdprRequest(Context context) {
        JSONObject request = new JSONObject();
        try {
            request.put("partner_name", SdkConfig.partnerName).put("udid", PrefsHelper.getSharedPreferences(context, "Insider").getString("udid", ""));
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        return request;
    }

    /**
     * Posts body to endpoint. With queueOnFailure, a request that got no answer or a 5xx answer is
     * kept in the queue preferences for sendQueuedRequests, and the response says so.
     */
    static NetworkService.Response sendRequest(String endpoint, JSONObject body, Context context, boolean queueOnFailure, RequestType type) {
        NetworkService.Response response = ServiceRegistry.getInstance().getNetworkService().post(endpoint, String.valueOf(body));
        if (queueOnFailure && (response.code == -1 || response.code >= 500)) {
            try {
                PrefsHelper.getSharedPreferences(context, QueueKey.INSIDER_QUEUE.getKey()).edit()
                        .putString(type.name() + "-" + UUID.randomUUID(), new JSONObject().put("url", endpoint).put("body", body).toString()).apply();
                response.queued = true;
            } catch (Exception e) {
                Insider.Instance.putException(e);
            }
        }
        return response;
    }

    /**
     * Sends each queued request once, on the caller's thread. Answered ones leave the queue, as do
     * unreadable entries.
     */
    static void sendQueuedRequests(Context context) {
        SharedPreferences queue = PrefsHelper.getSharedPreferences(context, QueueKey.INSIDER_QUEUE.getKey());
        for (Map.Entry<String, ?> entry : queue.getAll().entrySet()) {
            JSONObject request = parseJson(String.valueOf(entry.getValue()));
            int code = request == null ? 0 : ServiceRegistry.getInstance().getNetworkService().post(request.optString("url"), request.optString("body")).code;
            if (code != -1 && code < 500) {
                queue.edit().remove(entry.getKey()).apply();
            }
        }
    }

    static JSONObject buildSessionStartPayload(Context context, SessionStartReason reason, InsiderUser user) throws Exception {
        return user.toJson()
                .put("partner_name", SdkConfig.partnerName)
                .put("reason", reason.name().toLowerCase(Locale.ROOT))
                .put("session_count", PrefsHelper.getSharedPreferences(context, "Insider").getInt("session_count", 0))
                .put("timestamp", System.currentTimeMillis());
    }

    static boolean isGeofenceAvailable(Context context) {
        return context.getSystemService(Context.LOCATION_SERVICE) instanceof LocationManager;
    }

    /**
     * Firebase when a Firebase app is initialized, else Huawei when its push SDK is on the
     * classpath.
     */
    static PushProvider getPushProvider(Activity activity) {
        if (!FirebaseApp.getApps(activity).isEmpty()) {
            return PushProvider.GOOGLE;
        }
        try {
            Class.forName("com.huawei.hms.aaid.HmsInstanceId");
            return PushProvider.HUAWEI;
        } catch (ClassNotFoundException e) {
            return PushProvider.NONE;
        }
    }

    /**
     * Also marks the token as fetched for this session, so the SDK does not ask for it again.
     */
    static void savePushToken(InsiderUser user, String pushToken, PushProvider provider) {
        user.setPushToken(pushToken);
        InsiderCore core = Insider.Instance.insiderCore;
        if (core != null) {
            core.pushTokenFetched = true;
        }
        InsiderLogger.logInfo("push", "Push token saved.", "{ 'provider': '" + provider + "' }", "JsonUtils-savePushToken");
    }

    static boolean isPushEnabled(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return manager != null && manager.areNotificationsEnabled();
    }

    /**
     * Starts the activity named className for the event. The class becomes the in-app activity
     * class.
     */
    static void openActivity(Activity activity, String className, InsiderEvent event, boolean noAnimation) throws ClassNotFoundException {
        Class<?> target = Class.forName(className);
        SdkConfig.inappActivityClass = target;
        Intent intent = new Intent(activity, target).putExtra("event_name", event.getName());
        if (noAnimation) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        activity.startActivity(intent);
    }
}
