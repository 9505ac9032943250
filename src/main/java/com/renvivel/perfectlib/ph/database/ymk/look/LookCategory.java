/*
 * Lists the look categories, each keyed by the matching LookTable.LookType value.
 */
package com.renvivel.perfectlib.ph.database.ymk.look;

/**
 * The categories of looks.
 */
public final class LookCategory {
    private LookCategory() {
    }

    public enum Type {
        /**
         * The key is taken from LookType.MAKEUP, so it equals "makeup".
         */
        MAKEUP(LookTable.LookType.MAKEUP.value);

        public final String key;

        Type(String key) {
            this.key = key;
        }
    }
}
