package com.pelteno.insider;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Records the opening of a clicked push as a "push_open" event with the push's "push_id" extra.
 */
class PushService {

    void handleIntent(Intent intent) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("push_id", String.valueOf(intent.getStringExtra("push_id")));
        Insider.Instance.tagEvent("push_open").addParameters(parameters).build();
    }
}
