package com.pelteno.insider;

import java.util.HashMap;

/**
 * Identifiers of a user for login and logout. Keys as sent: "em" (email), "pn" (phone number),
 * "uuid" (the app's user ID) and "c_" + name for custom ones.
 */
public class InsiderIdentifiers {

    private final HashMap<String, Object> identifiers = new HashMap<>();

    public InsiderIdentifiers addEmail(String email) {
        identifiers.put("em", email);
        return this;
    }

    public InsiderIdentifiers addPhoneNumber(String phoneNumber) {
        identifiers.put("pn", phoneNumber);
        return this;
    }

    public InsiderIdentifiers addUserID(String userID) {
        identifiers.put("uuid", userID);
        return this;
    }

    public InsiderIdentifiers addCustomIdentifier(String key, String value) {
        identifiers.put("c_" + key, value);
        return this;
    }

    HashMap<String, Object> getIdentifiers() {
        return identifiers;
    }
}
