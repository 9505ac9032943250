package com.renvivel.perfectlib;

import java.util.Objects;

/**
 * A look to download and apply, by its guid.
 */
public final class LookSetting {
    final String lookGuid;

    private LookSetting(String lookGuid) {
        this.lookGuid = Objects.requireNonNull(lookGuid, "lookGuid can't be null");
    }

    public static LookSetting create(String lookGuid) {
        return new LookSetting(lookGuid);
    }
}
