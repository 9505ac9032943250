package com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.look;

import java.util.Collections;
import java.util.List;

/**
 * A list of looks, as the server gives it.
 */
public final class LookList {
    private final List<Item> items = Collections.emptyList();

    public List<Item> getItems() {
        return items;
    }

    public static final class Item {
        public final String guid = null;
    }
}
