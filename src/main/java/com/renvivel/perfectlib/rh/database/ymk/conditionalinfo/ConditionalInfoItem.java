/*
 * Holds one ConditionalInfo row, made of a guid and a JSON info string, and is built only through
 * ConditionalInfoBuilder, whose setters reject null. getParsedInfo parses the info string with
 * Gson into ConditionalInfoPayload and caches the result in the item. The payload classes set
 * defaults, a null shadeFinder and empty maps, which stay in place when the JSON lacks those keys.
 */
package com.renvivel.perfectlib.rh.database.ymk.conditionalinfo;

import com.renvivel.common.gson.GsonHelper;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

public class ConditionalInfoItem {
    public static ConditionalInfoBuilder builder() {
        return new ConditionalInfoBuilder();
    }

    private ConditionalInfoPayload parsedInfo;

    public final String guid;
    public final String info;

    private ConditionalInfoItem(ConditionalInfoBuilder builder) {
        guid = builder.guid;
        info = builder.info;
    }

    /**
     * Synchronized, so concurrent first calls parse once and share one payload. If parsing throws,
     * nothing is cached and the next call parses again.
     */
    public final synchronized ConditionalInfoPayload getParsedInfo() {
        return parsedInfo == null
                ? (parsedInfo = GsonHelper.GSON.fromJson(info, ConditionalInfoPayload.class))
                : parsedInfo;
    }

    public static final class ConditionalInfoBuilder {
        private String guid;
        private String info;

        private ConditionalInfoBuilder() {
        }

        public final ConditionalInfoBuilder setGuid(String guid) {
            this.guid = Objects.requireNonNull(guid);
            return this;
        }

        public final ConditionalInfoBuilder setInfo(String value) {
            this.info = Objects.requireNonNull(value);
            return this;
        }

        /**
         * build does no checks of its own, so a field whose setter was never called stays null in
         * the item.
         */
        public final ConditionalInfoItem build() {
            return new ConditionalInfoItem(this);
        }
    }

    public static final class ConditionalInfoPayload {
        public final ShadeFinderData2 shadeFinder = null;

        ConditionalInfoPayload() {
        }

        public static final class ShadeFinderData2 {
            /**
             * Both mappings start as empty immutable maps, so a payload without these keys still
             * gives non-null maps.
             */
            public final Map<String, WcldTable> shadeFinderV4ItemGuidWcldMapping = Collections.emptyMap();
            public final Map<String, float[]> shadeFinderV4ItemGuidLabMapping = Collections.emptyMap();

            ShadeFinderData2() {
            }
        }
    }
}
