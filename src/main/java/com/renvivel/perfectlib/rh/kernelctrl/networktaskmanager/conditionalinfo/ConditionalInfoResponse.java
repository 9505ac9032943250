/*
 * Gson target for a conditional-info network reply: a results list whose entries each carry a guid
 * and raw JSON info. The list defaults to empty when the reply has no results.
 */
package com.renvivel.perfectlib.rh.kernelctrl.networktaskmanager.conditionalinfo;

import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;
import com.renvivel.thirdparty.com.google.gson.JsonElement;
import com.renvivel.thirdparty.com.google.gson.JsonNull;

import java.util.Collections;
import java.util.List;

public final class ConditionalInfoResponse extends GsonBaseResponse {
    public final List<ConditionalInfoEntry> results = Collections.emptyList();

    ConditionalInfoResponse() {
    }

    public static final class ConditionalInfoEntry {
        public final String guid;
        public final JsonElement info;

        /**
         * Entries missing keys keep an empty guid and JsonNull info rather than null.
         */
        ConditionalInfoEntry() {
            guid = "";
            info = JsonNull.INSTANCE;
        }
    }
}
