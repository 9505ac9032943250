/*
 * Gson target for the jewelry look list. Gson writes the final fields by reflection, so their
 * initial null and empty values remain only for keys the JSON omits.
 */
package com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.jewelryLook;

import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;

import java.util.Collections;
import java.util.List;

/**
 * The jewelry looks the server offers, and the digest that names this list.
 */
public final class LookListResponse extends GsonBaseResponse {
    private final String messageDigest = null;
    private final List<LookEntry> looks = Collections.emptyList();

    public String getMessageDigest() {
        return messageDigest;
    }

    public List<LookEntry> getLookEntries() {
        return looks;
    }

    public static final class LookEntry {
        public final String guid = null;
        /**
         * lastModified is a non-final primitive, so it reads as 0 when the key is absent.
         */
        public long lastModified;
    }
}
