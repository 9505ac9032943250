/*
 * Gson target for a tagging response, nested in levels. The result holds a map from SKU GUID to
 * sub type, plus groups. Groups hold items, and items hold images. Gson writes the final fields by
 * reflection, so their null or empty initial values remain only for keys the JSON omits. Callers
 * reach the map only through getGuidLookup, which wraps it in a new GuidLookup on every call.
 */
package com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.tagging;

import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;
import com.renvivel.thirdparty.com.google.common.base.Optional;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The tags of one kind (SKU or look): groups of tags, each with images naming the SKUs they show,
 * and the digest that names this answer.
 */
public final class TaggingResponse extends GsonBaseResponse {
    private final String messageDigest = null;
    /**
     * Null when the JSON has no result key, and getTaggingResult returns that null as it is.
     */
    private final TaggingResult result = null;

    public String getMessageDigest() {
        return messageDigest;
    }

    public TaggingResult getTaggingResult() {
        return result;
    }

    public static final class TaggingResult {
        private final Map<String, String> guidLookup = Collections.emptyMap();
        private final List<TaggingGroup> groups = Collections.emptyList();

        /**
         * The sub type of each SKU.
         */
        public GuidLookup getGuidLookup() {
            // A new wrapper is made per call, and it holds the parsed map itself rather than a
            // copy.
            return new GuidLookup(guidLookup);
        }

        public List<TaggingGroup> getGroups() {
            return groups;
        }

        public static final class GuidLookup {
            private final Map<String, String> subTypes;

            GuidLookup(Map<String, String> subTypes) {
                this.subTypes = subTypes;
            }

            public Optional<String> get(String skuGuid) {
                // A GUID that is missing from the map, or mapped to null, gives Optional.absent()
                // instead of null.
                return Optional.fromNullable(subTypes.get(skuGuid));
            }
        }

        public static final class TaggingGroup {
            private final String categoryId = null;
            /**
             * A list of SKU GUIDs kept beside the items; it is stored as its own field, not built
             * from the images' GUIDs.
             */
            private final List<String> recommendSkuGuids = Collections.emptyList();
            private final List<TaggingItem> items = Collections.emptyList();

            public String getCategoryId() {
                return categoryId;
            }

            public List<String> getRecommendSkuGuids() {
                return recommendSkuGuids;
            }

            public List<TaggingItem> getItems() {
                return items;
            }

            public static final class TaggingItem {
                /**
                 * Not final and never set in code, so a missing id reads as 0; the same holds for
                 * TaggingImage.id.
                 */
                private long id;
                private final String name = null;
                private final String detail = null;
                private final List<TaggingImage> images = Collections.emptyList();

                public long getId() {
                    return id;
                }

                public String getName() {
                    return name;
                }

                public String getDetail() {
                    return detail;
                }

                public List<TaggingImage> getImages() {
                    return images;
                }

                public static final class TaggingImage {
                    private long id;
                    private final String name = null;
                    private final String url = null;
                    /**
                     * Empty when the key is absent.
                     */
                    private final List<String> skuGuids = Collections.emptyList();

                    public long getId() {
                        return id;
                    }

                    public String getName() {
                        return name;
                    }

                    public String getUrl() {
                        return url;
                    }

                    public List<String> getSkuGuids() {
                        return skuGuids;
                    }
                }
            }
        }
    }
}
