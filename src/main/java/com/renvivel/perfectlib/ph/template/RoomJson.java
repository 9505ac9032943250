/*
 * Models a parsed room template as nested lists: a template holds SKU lists, each list holds SKU
 * items, and each item carries image, text, display-color and input attribute lists. Every class
 * has a private constructor and final fields that start as empty strings or empty lists, so an
 * unset field reads as empty rather than null. SkuItem resolves a named image to a usable path by
 * prefixing the SKU's image folder, unless the path already starts with http.
 */
package com.renvivel.perfectlib.ph.template;

import android.text.TextUtils;

import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.ph.database.ymk.sku.Sku;
import com.renvivel.perfectlib.ph.kernelctrl.sku.SkuPathResolver;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.com.google.common.collect.FluentIterable;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class RoomJson {

    public static final class RoomTemplate {
        private RoomTemplate() {
            attr_version = "";
        }

        /**
         * Shared all-default instance with an empty version and no SKU lists.
         */
        public static final RoomTemplate INSTANCE = new RoomTemplate();
        public final String attr_version;
        public final List<SkuList> skus = Collections.emptyList();
    }

    public static final class SkuList {
        private SkuList() {
        }

        public final List<SkuItem> sku = Collections.emptyList();
    }

    public static final class SkuItem {
        private SkuItem() {
            attr_guid = "";
        }

        /**
         * Shared all-default instance with an empty GUID and no attributes, so every path getter
         * on it returns "".
         */
        public static final SkuItem INSTANCE = new SkuItem();
        public final String attr_guid;
        public final List<Object> button = Collections.emptyList();
        public final List<ImageAttr> image = Collections.emptyList();
        public final List<SubItemAttr> text = Collections.emptyList();
        public final List<ColorAttr> display_color = Collections.emptyList();
        public final List<ItemAttr> input = Collections.emptyList();

        /**
         * Each of the three getters looks up an image by a fixed attr_name and returns "" when no
         * such image exists or its path is empty.
         */
        public final String getPopupMenuPath(Sku sku) {
            return prependFolderPath(sku, getImagePath("menu_popup_n"));
        }

        public final String getThumbnailPath(Sku sku) {
            return prependFolderPath(sku, getImagePath("sku_thumbnail"));
        }

        public final String getMenuPath(Sku sku) {
            return prependFolderPath(sku, getImagePath("menu"));
        }

        private String getImagePath(String name) {
            try {
                // Takes the first entry whose attr_name equals name exactly. A null entry met
                // before a match throws from requireNonNull; the catch logs that at debug level
                // and the method falls through to "".
                final Optional<ImageAttr> attr = FluentIterable.from(image).filter(item -> name.equals(Objects.requireNonNull(item).attr_name)).first();
                if (attr.isPresent()) {
                    return attr.get().attr_path;
                }
            } catch (Throwable e) {
                Log.d("RoomJsonParser", "[getImagePath]", e);
            }
            return "";
        }

        private String prependFolderPath(Sku sku, String imagePath) {
            if (TextUtils.isEmpty(imagePath)) {
                return "";
            }
            // Only relative paths get a prefix, and "https" also passes this check. Example:
            // "img/a.png" becomes the IMAGE_ZIP folder path of sku followed directly by
            // "img/a.png", with no separator added here.
            if (!imagePath.startsWith("http")) {
                try {
                    return SkuPathResolver.getFolderPath(sku, SkuPathResolver.FolderType.IMAGE_ZIP) + imagePath;
                } catch (Throwable e) {
                    // If resolving the folder throws, the error is logged with this item's GUID
                    // and the path is returned without a prefix.
                    Log.e("RoomJsonParser", "[fillFolderPathIfNotHttp] failed, skuGuid=" + attr_guid);
                }
            }
            return imagePath;
        }
    }

    /**
     * attr_name is the key the SkuItem getters match on, and attr_path is the value they return,
     * prefixed or not.
     */
    public static final class ImageAttr {
        private ImageAttr() {
            attr_item_guid = "";
            attr_name = "";
            attr_path = "";
        }

        public final String attr_item_guid;
        public final String attr_name;
        public final String attr_path;
    }

    public static final class ColorAttr {
        private ColorAttr() {
            attr_item_guid = "";
            attr_color_list = "";
        }

        public final String attr_item_guid;
        public final String attr_color_list;
    }

    public static final class ItemAttr {
        private ItemAttr() {
            attr_item_guid = "";
            attr_name = "";
            attr_hidden = "";
        }

        public final String attr_item_guid;
        public final String attr_name;
        public final String attr_hidden;
    }

    public static final class SubItemAttr {
        private SubItemAttr() {
            attr_item_guid = "";
            attr_subitem_guid = "";
            attr_name = "";
            attr_path = "";
            attr_value = "";
        }

        public final String attr_item_guid;
        public final String attr_subitem_guid;
        public final String attr_name;
        public final String attr_path;
        public final String attr_value;
    }

}
