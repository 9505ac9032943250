package com.pelteno.insider;

import org.json.JSONArray;

/**
 * Receives the messages of a message-center request, on a background thread. The array is empty
 * when the request failed.
 */
public interface MessageCenterData {

    void loadMessageCenterData(JSONArray messages);
}
