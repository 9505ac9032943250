package com.renvivel.perfectlib;

/**
 * SKU content as the SDK's server protocol names it.
 */
public final class SkuDataForProtocol {
    private SkuDataForProtocol() {
    }

    /**
     * The content zip of an item the ID system serves (eye wear, earrings), found by its guid.
     */
    public static final class IdSystemContentZip {
        public final String guid;

        public IdSystemContentZip(String guid) {
            this.guid = guid;
        }
    }
}
