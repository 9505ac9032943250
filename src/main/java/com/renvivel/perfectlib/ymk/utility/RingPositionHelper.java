package com.renvivel.perfectlib.ymk.utility;

import com.renvivel.perfectlib.RingPosition;

import java.util.Locale;

public final class RingPositionHelper {
    private RingPositionHelper() {
    }

    /**
     * The finger as the hand engine names it, e.g. "middle".
     */
    public static String getEngineTypeString(RingPosition position) {
        return position.name().toLowerCase(Locale.US);
    }

    /**
     * The finger's index, counting from the index finger.
     */
    public static int getIndex(RingPosition position) {
        return position.ordinal();
    }
}
