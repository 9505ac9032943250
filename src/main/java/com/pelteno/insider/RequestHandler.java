/*
 * Sends the SDK's network requests on the shared background executor, so callers never wait on the
 * network. Stop, flush and consent requests all go through send, which builds the endpoint, calls
 * JsonUtils.sendRequest and reports the response as exactly one of onSuccess, onQueued or
 * onFailure, followed by onComplete. Identity and message-center queries parse the answer and pass
 * a fallback value when a field is missing. Exceptions these tasks catch go to
 * Insider.Instance.putException instead of escaping the pool thread.
 */
package com.pelteno.insider;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the SDK's requests off the caller's thread and reports the outcome to the caller's
 * callback, on a background thread. Stop and consent requests that get no answer are queued;
 * flushes are not, since their events go back into the next payload instead.
 */
class RequestHandler {

    /**
     * Used to look up endpoints and handed to every JsonUtils.sendRequest call.
     */
    private final Context context;

    RequestHandler(Context context) {
        this.context = context;
    }

    /**
     * Passes true for queueOnFailure, so a stop that gets no answer can be kept for a later resend
     * and reported through onQueued.
     */
    void sendStop(JSONObject payload, StopCallback callback) {
        send("insider_session_custom_stop", "insider_session_stop", payload, RequestType.STOP, true, callback);
    }

    /**
     * Passes false for queueOnFailure, so a flush is never asked to be queued and an unanswered
     * flush ends in onFailure.
     */
    void sendFlush(JSONObject payload, StopCallback callback) {
        send("insider_session_custom_flush", "insider_session_flush", payload, RequestType.FLUSH, false, callback);
    }

    /**
     * The callback is null, so send returns right after the request and nobody hears the consent
     * outcome.
     */
    void sendConsent(JSONObject payload) {
        send("insider_custom_gdpr_consent_set", "insider_gdpr_consent_set", payload, RequestType.CONSENT, true, null);
    }

    /**
     * Asks the backend which Insider ID the identifiers belong to. The callback gets the answer's
     * "insider_id", or an empty string.
     */
    void requestIdentity(InsiderUser user, JSONObject identifiers, IdentityCallback callback) {
        ThreadPools.BACKGROUND.getExecutor().execute(() -> {
            // Stays empty when the request throws or the body does not parse; optString also
            // returns an empty string when the key is missing.
            String insiderId = "";
            try {
                JSONObject body = new JSONObject().put("partner_name", SdkConfig.partnerName).put("insider_id", user.getInsiderID())
                        .put("udid", user.getUDID()).put("identifiers", identifiers);
                JSONObject answer = JsonUtils.parseJson(JsonUtils.sendRequest(endpoint("insider_custom_identity", "insider_identity"), body, context, false, RequestType.IDENTITY).getBody());
                if (answer != null) {
                    insiderId = answer.optString("insider_id");
                }
            } catch (Exception e) {
                Insider.Instance.putException(e);
            }
            // This is a separate try so the callback still runs after a failed request, and an
            // exception from the callback is reported instead of lost.
            try {
                callback.onResult(insiderId);
            } catch (Exception e) {
                Insider.Instance.putException(e);
            }
        });
    }

    void getMessageCenterData(JSONObject payload, MessageCenterData callback) {
        ThreadPools.BACKGROUND.getExecutor().execute(() -> {
            try {
                JSONObject answer = JsonUtils.parseJson(JsonUtils.sendRequest(endpoint("insider_custom_message_center", "insider_message_center"), payload, context, false, RequestType.MESSAGE_CENTER).getBody());
                // A null answer and a missing "messages" array both become an empty array, so the
                // callback never gets null. If the request itself throws, the callback is not
                // called.
                JSONArray messages = answer == null ? null : answer.optJSONArray("messages");
                callback.loadMessageCenterData(messages == null ? new JSONArray() : messages);
            } catch (Exception e) {
                Insider.Instance.putException(e);
            }
        });
    }

    /**
     * The Huawei push SDK is called by reflection, since it is optional. Its app ID comes from the
     * manifest meta-data "com.huawei.hms.client.appid" ("appid=..." or the bare ID).
     */
    void registerHuaweiPush(Activity activity, InsiderUser user) {
        ThreadPools.BACKGROUND.getExecutor().execute(() -> {
            try {
                Bundle meta = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
                Object appIdValue = meta == null ? null : meta.get("com.huawei.hms.client.appid");
                // String.valueOf accepts a number as well as text in the meta-data. For example,
                // "appid=12345" becomes "12345", and a bare 12345 stays as it is.
                String appId = appIdValue == null ? "" : String.valueOf(appIdValue).replace("appid=", "");
                // Throws when the push library is not on the classpath; the catch below reports
                // that instead of crashing.
                Class<?> hms = Class.forName("com.huawei.hms.aaid.HmsInstanceId");
                Object instance = hms.getMethod("getInstance", Context.class).invoke(null, activity);
                String token = (String) hms.getMethod("getToken", String.class, String.class).invoke(instance, appId, "HCM");
                // The token is saved only when it is non-empty, so an empty reply leaves the
                // stored token unchanged.
                if (!JsonUtils.isNullOrEmpty(token)) {
                    JsonUtils.savePushToken(user, token, PushProvider.HUAWEI);
                }
            } catch (Exception e) {
                Insider.Instance.putException(e);
            }
        });
    }

    private String endpoint(String customKey, String defaultKey) {
        return JsonUtils.getEndpoint(context, "insider_custom_endpoint", customKey, defaultKey);
    }

    private void send(String customKey, String defaultKey, JSONObject payload, RequestType type, boolean queueOnFailure, StopCallback callback) {
        ThreadPools.BACKGROUND.getExecutor().execute(() -> {
            // The request is sent before the null-callback check, so callers without a callback
            // still send.
            NetworkService.Response response = JsonUtils.sendRequest(endpoint(customKey, defaultKey), payload, context, queueOnFailure, type);
            if (callback == null) {
                return;
            }
            try {
                // Integer division selects the whole 2xx range. For example, 204 / 100 is 2 and
                // counts as success, while 302 / 100 is 3 and falls to queued or failure.
                if (response.code / 100 == 2) {
                    callback.onSuccess();
                } else if (response.queued) {
                    callback.onQueued();
                } else {
                    callback.onFailure();
                }
            } catch (Exception e) {
                Insider.Instance.putException(e);
            } finally {
                // onComplete runs in finally, so it follows whichever outcome was chosen even if
                // that callback threw.
                callback.onComplete();
            }
        });
    }
}
