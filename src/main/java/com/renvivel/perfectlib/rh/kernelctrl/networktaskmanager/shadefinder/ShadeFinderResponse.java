/*
 * Gson model for the shade-finder recommendation reply, holding two lists of guid strings under an
 * info object. getInfo returns the parsed info or, when that field ends up null after parsing, a
 * shared default instance whose lists are empty. Each list getter passes its field through
 * nullToEmpty before returning it.
 */
package com.renvivel.perfectlib.rh.kernelctrl.networktaskmanager.shadefinder;

import com.renvivel.common.utility.MoreCollections;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;

import java.util.Collections;
import java.util.List;

public final class ShadeFinderResponse extends GsonBaseResponse {
    public static final class ShadeFinderInfo {
        static final ShadeFinderInfo defaultInstance = new ShadeFinderInfo();

        private final List<String> shadeFinderV4ItemGuids = Collections.emptyList();
        private final List<String> shadeFinderV4ProductGuids = Collections.emptyList();

        ShadeFinderInfo() {}

        public final List<String> getItemGuids() { return MoreCollections.nullToEmpty(shadeFinderV4ItemGuids); }

        public final List<String> getProductGuids() { return MoreCollections.nullToEmpty(shadeFinderV4ProductGuids); }
    }

    private final ShadeFinderInfo info = ShadeFinderInfo.defaultInstance;

    public final ShadeFinderInfo getInfo() {
        // Reads the field once into a local, so the null check and the return use the same value.
        ShadeFinderInfo info = this.info;
        if (info != null) {
            return info;
        }
        return ShadeFinderInfo.defaultInstance;
    }
}
