package com.pelteno.insider;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The app user as the SDK knows them: Insider ID and device ID (UDID), both kept in the "Insider"
 * preferences, device and user attributes, the identifiers for the stop payload, and the push
 * token (in the cache preferences).
 */
public class InsiderUser {

    /**
     * Receives the Insider ID that a login or logout ended with.
     */
    public interface InsiderIDResult {

        void insiderIDResult(String insiderID);
    }

    private final SharedPreferences insiderPrefs;
    private final SharedPreferences cachePrefs;
    private final String udid;
    private volatile String insiderID;
    private volatile JSONObject deviceAttributes = new JSONObject();
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();
    private volatile Map<String, Object> identifiers = new HashMap<>();

    /**
     * A first launch creates the UDID and an Insider ID.
     */
    InsiderUser(SharedPreferences insiderPrefs, SharedPreferences cachePrefs, Context context) {
        this.insiderPrefs = insiderPrefs;
        this.cachePrefs = cachePrefs;
        String storedUdid = insiderPrefs.getString("udid", null);
        if (storedUdid == null) {
            storedUdid = UUID.randomUUID().toString();
            insiderPrefs.edit().putString("udid", storedUdid).apply();
        }
        this.udid = storedUdid;
        this.insiderID = insiderPrefs.getString("insider_id", null);
        if (insiderID == null) {
            setInsiderID(JsonUtils.generateInsiderId(context));
        }
        JSONObject storedAttributes = JsonUtils.parseJson(insiderPrefs.getString(PrefKeys.USER_DATA, "{}"));
        if (storedAttributes != null) {
            attributes.putAll(JsonUtils.toHashMap(storedAttributes));
        }
    }

    void fillDeviceAttributes(DeviceInfo2 deviceInfo) throws Exception {
        deviceAttributes = deviceInfo.collect();
    }

    JSONObject getDeviceAttributes() {
        return deviceAttributes;
    }

    String getInsiderID() {
        return insiderID;
    }

    void setInsiderID(String insiderID) {
        this.insiderID = insiderID;
        insiderPrefs.edit().putString("insider_id", insiderID).apply();
    }

    String getUDID() {
        return udid;
    }

    void setUserAttribute(String key, Object value, String source) {
        attributes.put(key, value);
        saveAttributes();
        InsiderLogger.logInfo("user", "User attribute set.", "{ 'key': '" + key + "', 'source': '" + source + "' }", "InsiderUser-setUserAttribute");
    }

    void setIdentifiersAsAttributes(Map<String, Object> identifiers) {
        attributes.putAll(identifiers);
        saveAttributes();
    }

    void setSavedIdentifiersForStopPayload(HashMap<String, Object> identifiers) {
        this.identifiers = new HashMap<>(identifiers);
    }

    void setIdentifiersForStopPayload(InsiderIdentifiers insiderIdentifiers) {
        this.identifiers = new HashMap<>(insiderIdentifiers.getIdentifiers());
    }

    Map<String, Object> getUserIdentifiersForStopPayload() {
        return identifiers;
    }

    void setPushToken(String pushToken) {
        cachePrefs.edit().putString("push_token", pushToken).apply();
    }

    /**
     * Forgets identifiers and attributes, including the saved identifiers that a session start
     * would otherwise log the user in with again.
     */
    void logout() {
        identifiers = new HashMap<>();
        attributes.clear();
        insiderPrefs.edit().remove(PrefKeys.USER_DATA).remove(PrefKeys.SAVED_IDENTIFIERS).apply();
    }

    /**
     * The user part of start and stop payloads.
     */
    JSONObject toJson() throws Exception {
        return new JSONObject()
                .put("insider_id", insiderID)
                .put("udid", udid)
                .put("push_token", cachePrefs.getString("push_token", ""))
                .put("device", deviceAttributes)
                .put("attributes", new JSONObject(attributes))
                .put("identifiers", new JSONObject(identifiers));
    }

    private void saveAttributes() {
        insiderPrefs.edit().putString(PrefKeys.USER_DATA, new JSONObject(attributes).toString()).apply();
    }
}
