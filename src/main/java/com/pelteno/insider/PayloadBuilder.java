package com.pelteno.insider;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects what a session produces (events, purchases, cart, in-apps, identifiers, attributes,
 * links, exceptions) and builds the stop, flush, consent and message-center payloads from it.
 * Flushed events and purchases are backed up in the cache preferences until the flush outcome is
 * known.
 */
class PayloadBuilder {

    private final SharedPreferences cachePrefs;
    private final InsiderUser insiderUser;
    private final List<JSONObject> events = new ArrayList<>();
    private final List<JSONObject> purchases = new ArrayList<>();
    /**
     * Product ID to quantity added. A purchase empties it.
     */
    private final Map<String, Integer> cart = new LinkedHashMap<>();
    private final List<JSONObject> inapps = new ArrayList<>();
    private final List<JSONObject> disabledInapps = new ArrayList<>();
    private final List<String> intents = new ArrayList<>();
    private final List<String> exceptions = new ArrayList<>();
    private JSONArray displayedInapps = new JSONArray();
    private Map<String, Object> userIdentifiers = new HashMap<>();
    private Map<String, Object> userAttributes = new HashMap<>();
    private List<Map<String, Object>> logoutIdentifiers;
    private String universalLink;
    private long sessionStartTime = SystemClock.elapsedRealtime();
    /**
     * Zero while the session runs. A payload built then reports the duration up to the build.
     */
    private long sessionEndTime;

    PayloadBuilder(SharedPreferences cachePrefs, InsiderUser insiderUser) {
        this.cachePrefs = cachePrefs;
        this.insiderUser = insiderUser;
    }

    synchronized void setSessionStartTime(long elapsedRealtime) {
        sessionStartTime = elapsedRealtime;
        sessionEndTime = 0;
    }

    /**
     * Fixes the end of the session's duration, so every payload built after it reports the same.
     */
    synchronized void finalizeSession() {
        sessionEndTime = SystemClock.elapsedRealtime();
    }

    /**
     * A flush reports the duration up to now, like a stop, while the session goes on: the end stays
     * open, so the session's later payloads report it whole.
     */
    synchronized void prepareFlush() {
    }

    synchronized JSONObject buildStopPayload(String insiderId, SessionStopReason reason) throws Exception {
        long end = sessionEndTime > 0 ? sessionEndTime : SystemClock.elapsedRealtime();
        JSONObject payload = insiderUser.toJson()
                .put("insider_id", insiderId)
                .put("partner_name", SdkConfig.partnerName)
                .put("reason", reason.name().toLowerCase(Locale.ROOT))
                .put("timestamp", System.currentTimeMillis())
                .put("session_duration", (end - sessionStartTime) / 1000)
                .put("custom_events", new JSONArray(events))
                .put("purchases", new JSONArray(purchases))
                .put("cart", new JSONObject(cart))
                .put("inapps", new JSONArray(inapps))
                .put("displayed_inapps", displayedInapps)
                .put("disabled_inapps", new JSONArray(disabledInapps))
                .put("user_identifiers", new JSONObject(userIdentifiers))
                .put("user_attributes", new JSONObject(userAttributes))
                .put("intents", new JSONArray(intents))
                .put("exceptions", new JSONArray(exceptions))
                .putOpt("universal_link", universalLink);
        if (logoutIdentifiers != null) {
            payload.put("logout_identifiers", new JSONArray(logoutIdentifiers));
        }
        return payload;
    }

    /**
     * Only events and purchases make a flush worth sending.
     */
    boolean isFlushable(JSONObject payload) {
        return payload.optJSONArray("custom_events").length() > 0 || payload.optJSONArray("purchases").length() > 0;
    }

    synchronized void backupEvents() throws JSONException {
        JSONObject backup = new JSONObject().put("events", new JSONArray(events)).put("purchases", new JSONArray(purchases));
        cachePrefs.edit().putString(PrefKeys.CACHED_DATA, backup.toString()).apply();
    }

    synchronized void clearEventsForFlush() {
        events.clear();
        purchases.clear();
    }

    void clearBackup() {
        cachePrefs.edit().remove(PrefKeys.CACHED_DATA).apply();
    }

    /**
     * Puts backed-up events and purchases back in front of the ones collected since.
     */
    synchronized void restoreBackup() {
        JSONObject backup = JsonUtils.parseJson(cachePrefs.getString(PrefKeys.CACHED_DATA, null));
        if (backup != null) {
            events.addAll(0, toList(backup.optJSONArray("events")));
            purchases.addAll(0, toList(backup.optJSONArray("purchases")));
        }
        clearBackup();
    }

    /**
     * Clears everything the session collected.
     */
    synchronized void clearSessionEvents() {
        events.clear();
        purchases.clear();
        cart.clear();
        inapps.clear();
        disabledInapps.clear();
        intents.clear();
        exceptions.clear();
        displayedInapps = new JSONArray();
        universalLink = null;
    }

    /**
     * Also drops identifiers and attributes, for a new partner.
     */
    synchronized void reset() {
        clearSessionEvents();
        userIdentifiers = new HashMap<>();
        userAttributes = new HashMap<>();
        logoutIdentifiers = null;
    }

    JSONObject buildConsentPayload(String key, boolean value, String udid, String insiderId) throws JSONException {
        return new JSONObject().put(key, value).put("udid", udid).put("insider_id", insiderId).put("partner_name", SdkConfig.partnerName);
    }

    JSONObject buildMessageCenterPayload(long startDate, long endDate, int limit, String udid, String insiderId) throws JSONException {
        return new JSONObject().put("start_date", startDate).put("end_date", endDate).put("limit", limit)
                .put("udid", udid).put("insider_id", insiderId).put("partner_name", SdkConfig.partnerName);
    }

    synchronized void addEvent(InsiderEvent event) throws JSONException {
        events.add(event.getEventPayload());
    }

    synchronized void addInapp(InAppMessage inapp) throws JSONException {
        inapps.add(new JSONObject().put("inapp_id", inapp.getInappId()).put("variant_id", inapp.getVariantId()));
    }

    synchronized void trackDisabledInapp(int inappId, int variantId) throws JSONException {
        disabledInapps.add(new JSONObject().put("inapp_id", inappId).put("variant_id", variantId));
    }

    synchronized void setDisplayedInapps(JSONArray displayedInapps) {
        this.displayedInapps = displayedInapps;
    }

    synchronized void setUniversalLink(String link) {
        universalLink = link;
    }

    synchronized void setLogoutIdentifiers(ArrayList<Map<String, Object>> identifiers) {
        logoutIdentifiers = identifiers;
    }

    synchronized void setUserIdentifiers(Map<String, Object> identifiers) {
        userIdentifiers = new HashMap<>(identifiers);
    }

    synchronized void setUserAttributes(Map<String, Object> attributes) {
        userAttributes = new HashMap<>(attributes);
    }

    synchronized void putException(Exception e) {
        exceptions.add(String.valueOf(e));
        EventLogger.log(LogEvent2.exception, Log.ERROR, String.valueOf(e));
    }

    synchronized void addPurchase(InsiderProduct product) {
        purchases.add(new JSONObject(product.getProductSummary()));
    }

    synchronized void onPurchase() {
        cart.clear();
    }

    synchronized void trackProductAdd(int productID, int quantity) {
        cart.merge(String.valueOf(productID), quantity, Integer::sum);
    }

    /**
     * Keeps the intent's link when its host is in the list, or any link when the list is empty.
     */
    synchronized void trackIntent(Intent intent, String... customURLWhiteList) {
        if (intent == null || intent.getData() == null) {
            return;
        }
        String host = intent.getData().getHost();
        if (customURLWhiteList == null || customURLWhiteList.length == 0 || Arrays.asList(customURLWhiteList).contains(host)) {
            intents.add(intent.getData().toString());
        }
    }

    private static List<JSONObject> toList(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }
}
