package com.pelteno.insider;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the session's in-apps and tells its listeners when events have triggered one as many
 * times as it expects.
 */
class InAppService {

    private final List<EventCallback> listeners = new CopyOnWriteArrayList<>();
    private final List<InAppMessage> inapps = new CopyOnWriteArrayList<>();
    private final Map<Integer, Integer> triggerCounts = new ConcurrentHashMap<>();

    void addListener(EventCallback listener) {
        listeners.add(listener);
    }

    /**
     * Replaces the in-apps and their trigger counts. Null clears them.
     */
    void setInapps(JSONArray json) {
        inapps.clear();
        triggerCounts.clear();
        for (int i = 0; json != null && i < json.length(); i++) {
            JSONObject inapp = json.optJSONObject(i);
            if (inapp != null) {
                inapps.add(new InAppMessage(inapp));
            }
        }
    }

    void onEvent(InsiderEvent event) {
        for (InAppMessage inapp : inapps) {
            if (inapp.getTriggerEvent().equals(event.getName())
                    && triggerCounts.merge(inapp.getInappId(), 1, Integer::sum) % inapp.getExpectedTriggerCount() == 0) {
                for (EventCallback listener : listeners) {
                    listener.onInapp(inapp);
                }
            }
        }
    }
}
