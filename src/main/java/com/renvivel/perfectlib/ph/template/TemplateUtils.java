/*
 * Shared helpers for turning template text into rows: random UUID strings for new ids, lenient
 * parsing of booleans and hex colors, and color normalisation. The file also holds TemplateBundle,
 * the container that parsers such as ColorExtras and PatternEntry fill and TemplateSaver writes.
 */
package com.renvivel.perfectlib.ph.template;

import android.graphics.Color;

import com.renvivel.perfectlib.SkuDataForProtocol;
import com.renvivel.perfectlib.makeupcam.template.ColorInfo;
import com.renvivel.perfectlib.makeupcam.template.EffectInfo;
import com.renvivel.perfectlib.ph.database.ymk.localization.LocalizedString;
import com.renvivel.perfectlib.ph.database.ymk.look.LookEntry;
import com.renvivel.perfectlib.ph.database.ymk.look.LookTable;
import com.renvivel.perfectlib.ph.database.ymk.palette.PaletteEntry;
import com.renvivel.perfectlib.ph.database.ymk.palette.PaletteRecord;
import com.renvivel.perfectlib.ph.database.ymk.pattern.Pattern;
import com.renvivel.perfectlib.ph.database.ymk.style.StyleEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class TemplateUtils {
    /**
     * The version of the makeup template format this SDK reads.
     */
    public static final float MAKEUP_VERSION = 3.0F;

    private TemplateUtils() {
    }

    /**
     * A random version 4 UUID in its 36-character hyphenated form; every call gives a new value,
     * so ids differ from run to run.
     */
    public static String generateGuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * A new color set (category) id.
     */
    public static String newCategoryId() {
        return generateGuid();
    }

    /**
     * "true" in any case, or "1", is true.
     */
    public static boolean parseBoolean(String text) {
        // Whitespace is trimmed before both tests, so " 1 " and " TRUE " are true, while null, "",
        // "0" and "yes" are false.
        return text != null && ("1".equals(text.trim()) || Boolean.parseBoolean(text.trim()));
    }

    /**
     * A color written as hex, with or without '#': "FF8800" gives 0xFFFF8800; text that is not a
     * color gives -1.
     */
    public static int parseColor(String text) {
        // The '#' is added only when missing, so "80FF8800" gives 0x80FF8800, and "red" becomes
        // "#red" and gives -1. Null text raises NullPointerException, which is also caught.
        try {
            final String color = text.trim();
            return Color.parseColor(color.startsWith("#") ? color : "#" + color);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * Hex digits in upper case without '#': "#ff8800" gives "FF8800".
     */
    public static String normalizeColor(String color) {
        // Only one leading '#' is removed, and Locale.US keeps the result independent of the
        // device locale; null input throws.
        return (color.startsWith("#") ? color.substring(1) : color).toUpperCase(Locale.US);
    }

    /**
     * The rows a template turns into, collected before they are saved together.
     */
    public static final class TemplateBundle {
        /**
         * Insertion-ordered and free of duplicates, so each SKU guid appears once, in the order it
         * was first added.
         */
        public final Set<String> skuGuids = new LinkedHashSet<>();
        public final List<ColorInfo> colors = new ArrayList<>();
        public final Map<String, List<ColorInfo>> colorInfoMap = new HashMap<>();
        public final List<Palette> palettes = new ArrayList<>();
        /**
         * Keyed by palette guid; ColorExtras.parse puts an empty list here for each palette it
         * adds.
         */
        public final Map<String, List<ColorInfo>> paletteColorMap = new HashMap<>();
        public final List<PaletteRecord> paletteRecords = new ArrayList<>();
        public final List<PaletteEntry> paletteStyles = new ArrayList<>();
        public final List<StyleEntry> styles = new ArrayList<>();
        public final List<Pattern> patterns = new ArrayList<>();
        public final List<EffectInfo> effectInfos = new ArrayList<>();
        public final List<ResourceEntry> resourceEntries = new ArrayList<>();
        public final Map<String, SkuDataForProtocol.IdSystemContentZip> idSystemContentZips = new HashMap<>();
        public final List<LocalizedString> localizedStrings = new ArrayList<>();
        public final List<LookEntry> lookEntries = new ArrayList<>();
        public final List<LookTable> looks = new ArrayList<>();
        public String processInfo;
    }
}
