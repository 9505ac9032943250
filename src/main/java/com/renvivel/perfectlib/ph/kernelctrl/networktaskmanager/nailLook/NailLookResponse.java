/*
 * Gson target for the nail look list. Gson writes the final fields by reflection, so their initial
 * null and empty values remain only for keys the JSON omits.
 */
package com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.nailLook;

import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;

import java.util.Collections;
import java.util.List;

/**
 * The nail looks the server offers, and the digest that names this list.
 */
public final class NailLookResponse extends GsonBaseResponse {
    private final String messageDigest = null;
    private final List<NailLookItem> nailLooks = Collections.emptyList();

    public String getMessageDigest() {
        return messageDigest;
    }

    public List<NailLookItem> getNailLooks() {
        return nailLooks;
    }

    public static final class NailLookItem {
        public final String guid = null;
        /**
         * A non-final primitive, so a missing lastModified reads as 0.
         */
        public long lastModified;
    }
}
