package com.pelteno.insider;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named event with parameters. build() hands it to the SDK, which records it in the session
 * or, before the session has started, holds it until then.
 */
public class InsiderEvent {

    private final String name;
    private final Map<String, Object> parameters = new HashMap<>();
    /**
     * Seconds since the epoch, taken when the event is created, so a held event keeps its time.
     */
    private final long timestamp = System.currentTimeMillis() / 1000;

    InsiderEvent(String name) {
        this.name = name;
    }

    public InsiderEvent addParameters(Map<String, Object> parameters) {
        if (parameters != null) {
            this.parameters.putAll(parameters);
        }
        return this;
    }

    /**
     * Does nothing before Insider.init has run.
     */
    public void build() {
        InsiderCore core = Insider.Instance.insiderCore;
        if (core != null) {
            core.buildEvent(this);
        }
    }

    String getName() {
        return name;
    }

    Map<String, Object> getParameters() {
        return parameters;
    }

    /**
     * The event as the stop payload's "custom_events" carry it.
     */
    JSONObject getEventPayload() throws JSONException {
        return new JSONObject().put("event_name", name).put("event_params", JsonUtils.mapToJson(parameters)).put("timestamp", timestamp);
    }
}
