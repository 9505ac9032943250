package com.renvivel.perfectlib.hc.kernelctrl.networktaskmanager.requests;

import java.util.Collection;

public final class RequestUrlHelper {
    private RequestUrlHelper() {
    }

    /**
     * The ids as one query value, in order, separated by commas.
     */
    public static String getQueryString(Collection<String> ids) {
        return String.join(",", ids);
    }
}
