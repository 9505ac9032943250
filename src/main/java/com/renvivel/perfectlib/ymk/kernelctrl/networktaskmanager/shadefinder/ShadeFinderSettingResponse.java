/*
 * Gson target for the shade-finder setting endpoint; getSetting returns null when the JSON has no
 * setting object, and mode stays null when absent.
 */
package com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.shadefinder;

import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;

/**
 * The shade finder's setting: its detection mode.
 */
public final class ShadeFinderSettingResponse extends GsonBaseResponse {
    private final Setting setting = null;

    public static final class Setting {
        public final String mode = null;
    }

    public Setting getSetting() {
        return setting;
    }
}
