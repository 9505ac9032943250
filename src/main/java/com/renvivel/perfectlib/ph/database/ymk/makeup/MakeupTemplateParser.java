/*
 * Turns the parsed makeup template held in MakeupTemplate.INSTANCE into a
 * TemplateUtils.TemplateBundle of rows ready for storage: localized category names, look entries,
 * palettes, patterns, colors, styles, effect rows, a look row and resource registrations.
 * toProcessData is the main path. It reads only the first preset of the first preset list and
 * parses the declared palettes and accessory patterns of each category. It then calls parseEffect
 * once per effect, or once per pattern/palette pairing, and each call appends into the same shared
 * bundle. parseEffect and toProcessData assert a worker thread. buildFilePathMap and
 * parseEyeContact walk the eye_contact patterns on their own, outside toProcessData.
 */
package com.renvivel.perfectlib.ph.database.ymk.makeup;

import android.text.TextUtils;
import android.util.Pair;

import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.gson.GsonHelper;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.MoreCollections;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.SkuDataForProtocol;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.makeupcam.template.ColorInfo;
import com.renvivel.perfectlib.makeupcam.template.EffectInfo;
import com.renvivel.perfectlib.makeupcam.template.TemplateConsts;
import com.renvivel.perfectlib.ph.database.ymk.look.LookTable;
import com.renvivel.perfectlib.ph.database.ymk.look.LookEntry;
import com.renvivel.perfectlib.ph.database.ymk.localization.LocalizedString;
import com.renvivel.perfectlib.ph.database.ymk.style.StyleEntry;
import com.renvivel.perfectlib.ph.database.ymk.palette.PaletteEntry;
import com.renvivel.perfectlib.ph.database.ymk.palette.PaletteRecord;
import com.renvivel.perfectlib.ph.database.ymk.palette.PaletteDependencyDao;
import com.renvivel.perfectlib.ph.database.ymk.pattern.Pattern;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.NetworkTasks;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.ResourcePaths;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.TaskPathResolver;
import com.renvivel.perfectlib.ph.template.EffectRegistry;
import com.renvivel.perfectlib.ph.template.Palette;
import com.renvivel.perfectlib.ph.template.TemplateUtils;
import com.renvivel.perfectlib.ph.template.idc.ColorExtras;
import com.renvivel.perfectlib.ph.template.idc.MultiLangText;
import com.renvivel.perfectlib.ph.template.idc.PatternEntry;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.DownloadFolderHelper;
import com.renvivel.perfectlib.ymk.model.SkuBeautyMode;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton with a private constructor; all template data comes from the makeup field, so every
 * instance method reads the same MakeupTemplate.
 */
public final class MakeupTemplateParser {
    /**
     * Sole instance, since the constructor is private.
     */
    public static final MakeupTemplateParser INSTANCE = new MakeupTemplateParser();
    /**
     * Effect types that parseEffect registers as an IdSystemContentZip keyed by pattern GUID
     * instead of going through NetworkTasks.registerEffectResource.
     */
    private static final Set<String> ACCESSORY_FEATURE_TYPES = ImmutableSet.copyOf(new String[]{
            SkuBeautyMode.FeatureType.EYE_WEAR.toString(),
            SkuBeautyMode.FeatureType.EARRINGS.toString()});
    /**
     * Shared template read by toProcessData, buildFilePathMap and parseEyeContact; as constructed,
     * all its lists are empty and its strings are "".
     */
    public final MakeupTemplate makeup = MakeupTemplate.INSTANCE;

    private MakeupTemplateParser() {}

    /**
     * Returns the trimmed element at index, or "" when the list is empty or index is past the end;
     * e.g. [" 12 ", "7"] gives "12" for 0, "7" for 1 and "" for 2. A negative index is not guarded
     * and would throw.
     */
    private static String getTrimmedAt(List<String> list, int index) {
        return !MoreCollections.isEmpty(list) && index < list.size() ? list.get(index).trim() : "";
    }

    /**
     * Scans only the first category group's first pattern block for an entry whose attr_guid
     * matches, ignoring case, the effect's first pattern_guid (trimmed, or "" when absent), and
     * returns that entry's attr_patternGuid. Returns null when groups or their pattern blocks are
     * empty, or when no entry matches.
     */
    private static String findPatternGuid(List<MakeupTemplate.CategoryGroup> groups, MakeupTemplate.Preset.Effect effect) {
        if (MoreCollections.isEmpty(groups) || MoreCollections.isEmpty(groups.get(0).patterns)) {
            return null;
        }

        for (int i = 0; i < groups.get(0).patterns.get(0).pattern.size(); ++i) {
            if (groups.get(0).patterns.get(0).pattern.get(i).attr_guid.equalsIgnoreCase(firstOrDefault(effect.pattern_guid, ""))) {
                return groups.get(0).patterns.get(0).pattern.get(i).attr_patternGuid;
            }
        }

        return null;
    }

    /**
     * Returns the first element trimmed, or defaultValue untrimmed when the list is empty; e.g. ["
     * abc ", "x"] gives "abc", and [] with null gives null, which later builder calls receive
     * as-is.
     */
    private static String firstOrDefault(List<String> list, String defaultValue) {
        return MoreCollections.isEmpty(list) ? defaultValue : list.get(0).trim();
    }

    /**
     * Builds one effect row for one effect, or for one pattern/palette pairing of it, and appends
     * its colors, optional palette, style, pattern pair and resource registrations to bundle. Each
     * call draws fresh effectId and colorSetGuid values, so calling it once per palette item
     * yields separate rows that share presetGuid and order. patternItem, paletteItem and patterns
     * are passed only on the pattern path; declaredPatternGuid is passed only on the plain path.
     */
    private static void parseEffect(YMKPrimitiveData.SourceType sourceType, TemplateUtils.TemplateBundle bundle,
            MakeupTemplate.Preset.Effect effect, String presetGuid, float version, int index,
            MakeupTemplate.Preset.Effect.PatternList.PatternItem patternItem,
            MakeupTemplate.Preset.Effect.PatternList.PatternItem.PaletteList.PaletteItem paletteItem,
            List<Pair<Integer, Pattern>> patterns, String declaredPatternGuid) {
        // Must run off the main thread; the blush branch below may read the database.
        Threads.assertWorkerThread();
        Objects.requireNonNull(sourceType);
        Objects.requireNonNull(bundle);
        Objects.requireNonNull(effect);
        // effectId keys both the color list in colorInfoMap and the effect row, so the two stay
        // linked.
        String effectId = TemplateUtils.generateGuid();
        // colorSetGuid ties every ColorInfo of this call to the effect row, and serves as the
        // palette id when no palette GUID is known.
        String colorSetGuid = TemplateUtils.generateGuid();
        String effectType = firstOrDefault(effect.effect_type, null);
        String paletteGuid;
        // Palette GUID priority: pattern-only effect types get none, then the explicit palette
        // item, then the effect's own palette_guid. A SKU item GUID reported by a parsed color can
        // still replace it further down.
        if (TemplateConsts.PATTERN_ONLY_EFFECTS.contains(effectType)) {
            paletteGuid = null;
        } else if (paletteItem != null) {
            paletteGuid = paletteItem.attr_palette_guid;
        } else {
            paletteGuid = firstOrDefault(effect.palette_guid, null);
        }

        String basePatternGuid;
        // Pattern GUID priority: the pattern item's GUID, then the effect's own pattern_guid when
        // no declared GUID was passed, otherwise the GUID found in the accessory catalog by
        // findPatternGuid.
        if (patternItem != null) {
            basePatternGuid = patternItem.attr_pattern_guid;
        } else if (TextUtils.isEmpty(declaredPatternGuid)) {
            basePatternGuid = firstOrDefault(effect.pattern_guid, "");
        } else {
            basePatternGuid = declaredPatternGuid;
        }

        // Lipstick without a pattern falls back to the pattern of its first color reference.
        String patternGuid = basePatternGuid.isEmpty()
                && effectType.equals(SkuBeautyMode.FeatureType.LIPSTICK.toString())
                && !effect.color_references.isEmpty()
                ? effect.color_references.get(0).color_reference.get(0).patternGuid
                : basePatternGuid;

        // Non-empty SKU GUIDs are collected on the bundle for every effect, whichever path called
        // this.
        String skuGuid = firstOrDefault(effect.sku_guid, null);
        if (!TextUtils.isEmpty(skuGuid)) {
            bundle.skuGuids.add(skuGuid);
        }

        String itemGuid = firstOrDefault(effect.item_guid, null);
        String nailPosition = firstOrDefault(effect.nail_position, null);
        String transparency = firstOrDefault(effect.transparency, null);
        String light = firstOrDefault(effect.light, null);
        String diffuse = firstOrDefault(effect.diffuse, null);
        String reflection = firstOrDefault(effect.reflection, null);
        String contrast = firstOrDefault(effect.contrast, null);
        String roughness = firstOrDefault(effect.roughness, null);
        String finishType = firstOrDefault(effect.finish_type, null);
        String shimmerOpacity = firstOrDefault(effect.shimmer_opacity, null);
        String texturedGranularity = firstOrDefault(effect.textured_granularity, null);
        String shimmerGranularity = firstOrDefault(effect.shimmer_granularity, null);
        String styleGuid = firstOrDefault(effect.style_guid, null);
        // Values defaulting to "" are the ones later parsed into numbers or stored as strings; the
        // ones defaulting to null are handed to the builders unchanged when absent.
        String featherStrength = firstOrDefault(effect.feather_strength, "");
        String innerRatio = firstOrDefault(effect.inner_ratio, "");
        String globalIntensity = firstOrDefault(effect.global_intensity, "");
        String coloredMaskIndex = firstOrDefault(effect.colored_mask_index, "");
        String position = firstOrDefault(effect.position, "");
        String skuSet = firstOrDefault(effect.sku_set, null);
        String ombreRange = firstOrDefault(effect.ombre_range, null);
        String ombreLineOffset = firstOrDefault(effect.ombre_line_offset, null);
        String coloringSection = firstOrDefault(effect.coloring_section, null);
        String thickness = firstOrDefault(effect.thickness, "");
        String smoothness = firstOrDefault(effect.smoothness, "");
        String intensity = firstOrDefault(effect.intensity, "");
        String hiddenIntensity = firstOrDefault(effect.hidden_intensity, "");
        String radius = firstOrDefault(effect.radius, "");
        String foundationIntensityMode = firstOrDefault(effect.foundation_intensity_mode, "");
        String browDefinition = firstOrDefault(effect.browdefinition, "");
        String browCurvature = firstOrDefault(effect.browcurvature, "");
        String browThickness = firstOrDefault(effect.browthickness, "");
        String browPositionX = firstOrDefault(effect.browpositionx, "");
        String browPositionY = firstOrDefault(effect.browpositiony, "");
        String browHeadLocation = firstOrDefault(effect.browheadlocation, "");
        String browTailLocation = firstOrDefault(effect.browtaillocation, "");
        String objectDistanceRatio = firstOrDefault(effect.object_distance_ratio, "");
        String objectDistanceRatioBack = firstOrDefault(effect.object_distance_ratio_back, "");
        String objectDistanceRatioPalm = firstOrDefault(effect.object_distance_ratio_palm, "");
        String adaptiveRotate = firstOrDefault(effect.adaptive_rotate, "");
        String isRigidBody = firstOrDefault(effect.is_rigid_body, "");
        String fullness = firstOrDefault(effect.fullness, "");
        String wrinkless = firstOrDefault(effect.wrinkless, "");
        String shapeGuid = firstOrDefault(effect.shape_guid, "");
        // Only the first ColorSet is read: its color entries drive the plain pass and its
        // level_color strings drive the level pass, and both counts are 0 when colors is empty.
        int colorCount;
        if (!effect.colors.isEmpty()) {
            colorCount = effect.colors.get(0).color.size();
        } else {
            colorCount = 0;
        }

        int levelColorCount;
        if (!effect.colors.isEmpty()) {
            levelColorCount = effect.colors.get(0).level_color.size();
        } else {
            levelColorCount = 0;
        }

        // A length mismatch is only logged; the loop treats shimmer flags missing past the end of
        // their list as false.
        if (!MoreCollections.isEmpty(effect.color_is_shimmers) && effect.color_is_shimmers.get(0).color_is_shimmer.size() != colorCount) {
            Log.w("ZipInfo", "parse() warning. colorCount(" + colorCount + ") != isShimmerCount(" + effect.color_is_shimmers.get(0).color_is_shimmer.size() + ") (presetGUID=" + presetGuid + ")");
        }

        // The list is placed in colorInfoMap before it is filled, so the plain pass and the level
        // pass both append to the same list under effectId.
        List<ColorInfo> colorInfos = new ArrayList<>();
        bundle.colorInfoMap.put(effectId, colorInfos);
        boolean needsPalette;
        String colorIntensities;
        String colorCountText;
        // Plain-color pass. colorIntensities collects the intensity text of each color,
        // comma-joined, for the Pattern row built further down.
        if (colorCount > 0) {
            colorCountText = String.valueOf(colorCount);
            colorIntensities = null;

            for (int i = 0; i < colorCount; ++i) {
                int colorIntensity;
                // Each per-color attribute takes entry i of its first list through atoi and falls
                // back to -1 when the list is missing or shorter than colorCount. Only
                // color_intensity is trimmed before parsing here.
                if (!MoreCollections.isEmpty(effect.color_intensities) && i < effect.color_intensities.get(0).color_intensity.size()) {
                    colorIntensity = TemplateConsts.atoi(effect.color_intensities.get(0).color_intensity.get(i).trim());
                } else {
                    colorIntensity = -1;
                }

                boolean isShimmer;
                // True only when entry i exists and TemplateUtils.parseBoolean accepts it; an
                // absent entry counts as not shimmer.
                if (!MoreCollections.isEmpty(effect.color_is_shimmers) && i < effect.color_is_shimmers.get(0).color_is_shimmer.size() && TemplateUtils.parseBoolean(effect.color_is_shimmers.get(0).color_is_shimmer.get(i))) {
                    isShimmer = true;
                } else {
                    isShimmer = false;
                }

                int shimmerIntensity;
                if (!MoreCollections.isEmpty(effect.shimmer_intensities) && i < effect.shimmer_intensities.get(0).shimmer_intensity.size()) {
                    shimmerIntensity = TemplateConsts.atoi(effect.shimmer_intensities.get(0).shimmer_intensity.get(i));
                } else {
                    shimmerIntensity = -1;
                }

                int shineIntensity;
                if (!MoreCollections.isEmpty(effect.shine_intensities) && i < effect.shine_intensities.get(0).shine_intensity.size()) {
                    shineIntensity = TemplateConsts.atoi(effect.shine_intensities.get(0).shine_intensity.get(i));
                } else {
                    shineIntensity = -1;
                }

                int shimmerDensity;
                if (!MoreCollections.isEmpty(effect.shimmer_densities) && i < effect.shimmer_densities.get(0).shimmer_density.size()) {
                    shimmerDensity = TemplateConsts.atoi(effect.shimmer_densities.get(0).shimmer_density.get(i));
                } else {
                    shimmerDensity = -1;
                }

                int shimmerGranularityLevel;
                if (!MoreCollections.isEmpty(effect.shimmer_granularities) && i < effect.shimmer_granularities.get(0).shimmer_granularity.size()) {
                    shimmerGranularityLevel = TemplateConsts.atoi(effect.shimmer_granularities.get(0).shimmer_granularity.get(i));
                } else {
                    shimmerGranularityLevel = -1;
                }

                int glowIntensity;
                if (!MoreCollections.isEmpty(effect.glow_intensities) && i < effect.glow_intensities.get(0).glow_intensity.size()) {
                    glowIntensity = TemplateConsts.atoi(effect.glow_intensities.get(0).glow_intensity.get(i));
                } else {
                    glowIntensity = -1;
                }

                int metallicIntensity;
                if (!MoreCollections.isEmpty(effect.metallic_intensities) && i < effect.metallic_intensities.get(0).metallic_intensity.size()) {
                    metallicIntensity = TemplateConsts.atoi(effect.metallic_intensities.get(0).metallic_intensity.get(i));
                } else {
                    metallicIntensity = -1;
                }

                int gloss;
                if (!MoreCollections.isEmpty(effect.glosses) && i < effect.glosses.get(0).gloss.size()) {
                    gloss = TemplateConsts.atoi(effect.glosses.get(0).gloss.get(i));
                } else {
                    gloss = -1;
                }

                int transparencyLevel;
                if (!MoreCollections.isEmpty(effect.transparencies) && i < effect.transparencies.get(0).transparency.size()) {
                    transparencyLevel = TemplateConsts.atoi(effect.transparencies.get(0).transparency.get(i));
                } else {
                    transparencyLevel = -1;
                }

                int shimmerColor;
                if (!MoreCollections.isEmpty(effect.shimmer_colors) && i < effect.shimmer_colors.get(0).shimmer_color.size()) {
                    // The text is first read as an integer; when atoi yields -1 it is reparsed
                    // with TemplateUtils.parseColor, so both numeric and color-string forms are
                    // taken.
                    String shimmerColorText = effect.shimmer_colors.get(0).shimmer_color.get(i);
                    shimmerColor = TemplateConsts.atoi(shimmerColorText);
                    if (shimmerColor == -1) {
                        shimmerColor = TemplateUtils.parseColor(shimmerColorText);
                    }
                } else {
                    shimmerColor = -1;
                }

                // The color entry's GUID is trimmed and passed to ColorInfo alongside the trimmed
                // color text.
                String colorGuid = effect.colors.get(0).color.get(i).attr_guid.trim();
                // Every numeric attribute is passed as decimal text, so an absent one appears as
                // "-1" in the extra JSON; isShimmer goes in as "true" or "false".
                JSONObject extraData = YMKPrimitiveData.MakeupColor.ExtraData.toJSON("", "", String.valueOf(isShimmer),
                        String.valueOf(shimmerIntensity), "", String.valueOf(shineIntensity), null, String.valueOf(glowIntensity), "", "",
                        String.valueOf(shimmerDensity), String.valueOf(shimmerGranularityLevel), String.valueOf(metallicIntensity), String.valueOf(shimmerColor),
                        String.valueOf(colorIntensity), String.valueOf(gloss), String.valueOf(transparencyLevel), "");
                String colorText = effect.colors.get(0).color.get(i).inner_text.trim();
                ColorInfo info = new ColorInfo(colorSetGuid, effectType, colorText, String.valueOf(colorIntensity), sourceType.name(), extraData.toString(), colorGuid, "");
                // Intensities 40 and 60 build "40" and then "40,60"; the value stays null when no
                // color is parsed.
                colorIntensities = colorIntensities == null ? info.getIntensity() : colorIntensities + "," + info.getIntensity();
                // A non-empty SKU item GUID reported by ColorInfo replaces paletteGuid; with
                // several colors the last non-empty one wins.
                if (!info.getSkuItemGUID().isEmpty()) {
                    paletteGuid = info.getSkuItemGUID();
                }

                colorInfos.add(info);
            }

            // Evaluated after the loop so any SKU GUID override counts: a palette is needed only
            // when NetworkTasks reports the GUID absent from the bundle and not an empty id.
            needsPalette = !NetworkTasks.containsId(bundle, paletteGuid) && !NetworkTasks.isEmptyId(paletteGuid);
        } else {
            colorIntensities = null;
            colorCountText = null;
            needsPalette = false;
        }

        // Level-color pass, which can run in addition to the plain pass; it sets colorCountText so
        // the effect row still gets a count text when there are no plain colors.
        if (levelColorCount > 0) {
            colorCountText = String.valueOf(colorCount);

            for (int i = 0; i < levelColorCount; ++i) {
                int levelIntensity;
                if (!effect.color_intensities.isEmpty() && effect.color_intensities.get(0).color_intensity.size() > i) {
                    // Level values are parsed with atof (fallback -1.0) and truncated to int, so
                    // "45.7" becomes 45; these checks call isEmpty on the lists directly.
                    levelIntensity = (int) TemplateConsts.atof(getTrimmedAt(effect.color_intensities.get(0).color_intensity, i), -1.0F);
                } else {
                    levelIntensity = -1;
                }

                int levelGloss = !effect.glosses.isEmpty() && effect.glosses.get(0).gloss.size() > i
                        ? (int) TemplateConsts.atof(getTrimmedAt(effect.glosses.get(0).gloss, i), -1.0F) : -1;
                int levelShimmerColor = !effect.shimmer_colors.isEmpty() && effect.shimmer_colors.get(0).shimmer_color.size() > i
                        ? (int) TemplateConsts.atof(getTrimmedAt(effect.shimmer_colors.get(0).shimmer_color, i), -1.0F) : -1;
                int levelTransparency = !effect.transparencies.isEmpty() && effect.transparencies.get(0).transparency.size() > i
                        ? (int) TemplateConsts.atof(getTrimmedAt(effect.transparencies.get(0).transparency, i), -1.0F) : -1;
                int levelShimmerIntensity = !effect.shimmer_intensities.isEmpty() && effect.shimmer_intensities.get(0).shimmer_intensity.size() > i
                        ? (int) TemplateConsts.atof(getTrimmedAt(effect.shimmer_intensities.get(0).shimmer_intensity, i), -1.0F) : -1;
                int levelShimmerDensity = !effect.shimmer_densities.isEmpty() && effect.shimmer_densities.get(0).shimmer_density.size() > i
                        ? (int) TemplateConsts.atof(getTrimmedAt(effect.shimmer_densities.get(0).shimmer_density, i), -1.0F) : -1;
                int levelShimmerGranularity = !effect.shimmer_granularities.isEmpty() && effect.shimmer_granularities.get(0).shimmer_granularity.size() > i
                        ? (int) TemplateConsts.atof(getTrimmedAt(effect.shimmer_granularities.get(0).shimmer_granularity, i), -1.0F) : -1;

                String trimmedLevelColor = effect.colors.get(0).level_color.get(i).trim();
                String textureGuid;
                // texture_guid entries are read only by this pass; a missing entry gives "".
                if (!effect.texture_guids.isEmpty() && i < effect.texture_guids.get(0).texture_guid.size()) {
                    textureGuid = effect.texture_guids.get(0).texture_guid.get(i).trim();
                } else {
                    textureGuid = "";
                }

                ColorInfo info;
                // A level color is 12 hex digits: two level bytes followed by the RGB color.
                if (trimmedLevelColor.length() != 12) {
                    // A malformed entry still adds a black "000000" ColorInfo with "{}" extras, so
                    // the list keeps one entry per level color.
                    info = new ColorInfo(colorSetGuid, effectType, "000000", String.valueOf(levelIntensity), sourceType.name(), "{}", "", "");
                } else {
                    String levelColor = trimmedLevelColor;
                    // For "0A1400ff8800" the two level bytes read as 10 and 20, characters 4-5
                    // ("00") are not read, and the color becomes "FF8800". Non-hex characters in
                    // the first four positions make Integer.parseInt throw NumberFormatException.
                    String color = levelColor.substring(6).toUpperCase(Locale.getDefault());
                    JSONObject extraData = YMKPrimitiveData.MakeupColor.ExtraData.toJSON(Integer.parseInt(levelColor.substring(0, 2), 16),
                            Integer.parseInt(levelColor.substring(2, 4), 16), false, levelShimmerIntensity, "", 0, "", -1000, -1, -1000,
                            levelShimmerDensity, levelShimmerGranularity, 0, levelShimmerColor, levelIntensity, levelGloss, levelTransparency,
                            !TextUtils.isEmpty(textureGuid) ? textureGuid : "");
                    info = new ColorInfo(colorSetGuid, effectType, color, String.valueOf(levelIntensity), sourceType.name(), extraData.toString(), "", "");
                    // As in the plain pass, a reported SKU item GUID replaces paletteGuid.
                    if (!info.getSkuItemGUID().isEmpty()) {
                        paletteGuid = info.getSkuItemGUID();
                    }
                }

                colorInfos.add(info);
            }

            // Recomputed so that a GUID replaced during the level pass decides whether a palette
            // row is added.
            needsPalette = !NetworkTasks.containsId(bundle, paletteGuid) && !NetworkTasks.isEmptyId(paletteGuid);
        }

        String styleId;
        // A style is created only when both feather_strength and inner_ratio are present. It adds
        // a StyleEntry and a PaletteEntry keyed by the palette GUID, or by colorSetGuid when there
        // is none, with the two values parsed by atoi and a third value from atoi("100").
        if (!effect.feather_strength.isEmpty() && !effect.inner_ratio.isEmpty()) {
            styleId = TemplateUtils.generateGuid();
            firstOrDefault(effect.style_guid, "");
            bundle.styles.add(new StyleEntry(styleId, innerRatio, featherStrength));
            bundle.paletteStyles.add(new PaletteEntry(paletteGuid != null ? paletteGuid : colorSetGuid, styleId,
                    TemplateConsts.atoi(innerRatio), TemplateConsts.atoi(featherStrength), TemplateConsts.atoi("100")));
        } else {
            styleId = null;
        }

        // Textures are either plain strings or maps carrying an "inner_text" entry.
        List<String> textureIds = new ArrayList<>();
        if (!effect.textures.isEmpty()) {
            for (Object texture : effect.textures.get(0).texture) {
                String textureId;
                if (texture instanceof String) {
                    textureId = (String) texture;
                } else {
                    // Elements that are neither a String nor a Map, and maps without an
                    // "inner_text" key, are skipped without a log.
                    if (!(texture instanceof Map)) {
                        continue;
                    }
                    Map<?, ?> map = (Map<?, ?>) texture;
                    if (!map.containsKey("inner_text")) {
                        continue;
                    }
                    // The map value is converted with toString, so a non-string inner_text is kept
                    // in its string form.
                    textureId = map.get("inner_text").toString();
                }
                textureIds.add(textureId);
            }
        }

        // An empty result is replaced with Collections.emptyList(), so the builder always gets an
        // empty list rather than the mutable one.
        if (effect.textures.isEmpty() || textureIds.isEmpty()) {
            textureIds = Collections.emptyList();
        }

        boolean isDownload;
        // Only DOWNLOAD sources mark a new palette as downloaded.
        if (sourceType == YMKPrimitiveData.SourceType.DOWNLOAD) {
            isDownload = true;
        } else {
            isDownload = false;
        }

        // Material extras go only onto a palette whose GUID is known; a palette synthesized from
        // colorSetGuid gets an empty extras object.
        ColorExtras.ExtrasHolder colorExtras = new ColorExtras.ExtrasHolder.ExtrasBuilder().setTransparency(transparency).setLight(light)
                .setDiffuse(diffuse).setReflection(reflection).setContrast(contrast).setRoughness(roughness).setFinishType(finishType).build();
        // When a palette is needed but its GUID is null, a palette keyed by colorSetGuid is
        // created and paletteGuid switches to it, so the extras, style and resource registration
        // below all refer to that palette.
        if (needsPalette) {
            if (paletteGuid != null) {
                Palette palette = new Palette(paletteGuid, colorSetGuid, colorCount, "", "", sourceType.name(), version, isDownload, "", effectType, "", "", GsonHelper.GSON_NO_EMPTY_STRING.toJson(colorExtras));
                bundle.palettes.add(palette);
            } else {
                Palette palette = new Palette(colorSetGuid, colorSetGuid, colorCount, "", "", sourceType.name(), version, isDownload, "", effectType, "", "", GsonHelper.GSON_NO_EMPTY_STRING.toJson(new ColorExtras.ExtrasHolder.ExtrasBuilder().build()));
                bundle.palettes.add(palette);
                paletteGuid = colorSetGuid;
            }

            // Registers an empty color list for the palette in paletteColorMap.
            bundle.paletteColorMap.put(paletteGuid, new ArrayList<>());
        }

        // Brow values other than browDefinition fall back to -1000 through the two-argument atoi
        // when they are absent.
        EffectInfo.Intensities intensities = new EffectInfo.Intensities.Builder().setIntensity(TemplateConsts.atoi(intensity))
                .setHiddenIntensity(TemplateConsts.atoi(hiddenIntensity)).setRadius(TemplateConsts.atoi(radius))
                .setEyebrowValue(TemplateConsts.atoi(browDefinition), TemplateConsts.atoi(browCurvature, -1000),
                        TemplateConsts.atoi(browThickness, -1000), TemplateConsts.atoi(browPositionX, -1000), TemplateConsts.atoi(browPositionY, -1000),
                        TemplateConsts.atoi(browHeadLocation, -1000), TemplateConsts.atoi(browTailLocation, -1000)).build();
        // innerRatio and featherStrength are 0 when empty but go through Integer.parseInt
        // otherwise, so non-numeric text throws NumberFormatException, unlike the atoi-parsed
        // fields.
        EffectInfo.Extras.Builder builder = new EffectInfo.Extras.Builder().setPaletteID(paletteGuid).setItemGuid(itemGuid)
                .setStyleGuid(styleGuid).setInnerRatio(innerRatio.isEmpty() ? 0 : Integer.parseInt(innerRatio))
                .setFeatherStrength(featherStrength.isEmpty() ? 0 : Integer.parseInt(featherStrength)).setVersion(version)
                .setGlobalIntensity(TemplateConsts.atoi(globalIntensity)).setColoredMaskIndex(TemplateConsts.atoi(coloredMaskIndex))
                .setPosition(position).setFoundationIntensityMode(foundationIntensityMode).setColoringSection(coloringSection).setShapeGuid(shapeGuid);
        // Holds only on the pattern path: a pattern item with a mask index, a palette item with a
        // color index, and a pattern list supplied by toProcessData. The pair's key is the mask
        // index, and the list is later handed to EffectRegistry.register.
        if (patternItem != null && !TextUtils.isEmpty(patternItem.attr_pattern_mask_index) && paletteItem != null && !TextUtils.isEmpty(paletteItem.attr_palette_color_index) && patterns != null) {
            builder.setPatternMaskIndex(TemplateConsts.atoi(patternItem.attr_pattern_mask_index)).setPaletteColorIndex(TemplateConsts.atoi(paletteItem.attr_palette_color_index));
            Integer maskIndex = TemplateConsts.atoi(patternItem.attr_pattern_mask_index);
            Pattern pattern = new Pattern(patternGuid, paletteGuid, paletteItem.attr_palette_color_index, sourceType.name(), colorCount, colorIntensities, "", "", null);
            patterns.add(new Pair<>(maskIndex, pattern));
        }

        builder.setSkuGuid(skuGuid).setSkuSetId(skuSet).setOmbreRange(ombreRange).setOmbreLineOffset(ombreLineOffset).setTextureIDs(textureIds)
                .setThickness(TemplateConsts.atoi(thickness)).setSmoothness(TemplateConsts.atoi(smoothness)).setNailPosition(nailPosition)
                .setTransparency(transparency).setLight(light).setDiffuse(diffuse).setReflection(reflection).setContrast(contrast)
                .setRoughness(roughness).setFinishType(finishType).setShimmerOpacity(shimmerOpacity).setTexturedGranularity(texturedGranularity)
                .setShimmerGranularity(shimmerGranularity).setColorReferences(effect.color_references).setObjectDistanceRatio(objectDistanceRatio)
                .setObjectDistanceRatioBackStr(objectDistanceRatioBack).setObjectDistanceRatioPalmStr(objectDistanceRatioPalm).setIsRigidBodyStr(isRigidBody)
                .setAdaptiveRotateStr(adaptiveRotate).setFullness(fullness).setWrinkless(wrinkless);
        // Blush only: texture type, glow, shimmer density and shimmer color come from the first
        // palette record, taken from bundle.paletteRecords when non-empty and otherwise queried
        // from the database by paletteGuid. No record leaves those builder values unset.
        if ("blush".equals(effectType)) {
            List<PaletteRecord> records;
            PaletteRecord record;
            if (!MoreCollections.isEmpty(bundle.paletteRecords)) {
                records = bundle.paletteRecords;
                record = records.get(0);
            } else {
                records = PaletteDependencyDao.queryByPalette(YMKDatabase.getReadableDatabase(), paletteGuid);
                if (records.isEmpty()) {
                    record = null;
                } else {
                    record = records.get(0);
                }
            }

            if (record != null) {
                builder.setTextureType(record.getTextureType()).setGlow(record.getColorData().getGlow())
                        .setShimmerDensity(record.getColorData().getShimmerDensity()).setShimmerColor(record.getColorData().getShimmerColor());
            }
        }

        EffectInfo.Extras extras = builder.build();
        // Order is index + 1, so effects are numbered from 1, and every row made for one effect
        // shares that order.
        bundle.effectInfos.add(new EffectInfo.Builder(effectId, presetGuid, patternGuid, effectType).setColors(colorSetGuid, colorCountText)
                .setIntensitiesJSON(intensities.toJSON().toString()).setOrder(String.valueOf(index + 1))
                .setExtrasJSON(extras.toJSON().toString()).setStyleID(styleId).build());
        // Accessory types are keyed by pattern GUID in idSystemContentZips; every other type
        // registers its pattern resource through NetworkTasks.
        if (ACCESSORY_FEATURE_TYPES.contains(effectType)) {
            bundle.idSystemContentZips.put(patternGuid, new SkuDataForProtocol.IdSystemContentZip(patternGuid));
        } else {
            NetworkTasks.registerEffectResource(bundle, patternGuid, effectType, sourceType);
        }

        // A shape resource is registered only when shape_guid is present.
        if (!TextUtils.isEmpty(shapeGuid)) {
            NetworkTasks.registerShapeResource(bundle, shapeGuid, effectType, sourceType);
        }

        // Called for every effect with whatever paletteGuid ended up as, after any SKU override or
        // colorSetGuid substitution.
        NetworkTasks.registerPaletteResource(bundle, paletteGuid, effectType, sourceType);
    }

    /**
     * Parses every ColorExtras of every palette block in every group into bundle under category,
     * always as a DOWNLOAD source whatever type toProcessData was given.
     */
    private static void parsePalettes(Iterable<MakeupTemplate.CategoryGroup> groups, String category, TemplateUtils.TemplateBundle bundle) {
        for (MakeupTemplate.CategoryGroup group : groups) {
            for (MakeupTemplate.CategoryGroup.PaletteBlock block : group.palettes) {
                for (ColorExtras palette : block.palette) {
                    palette.parse(bundle, category, YMKPrimitiveData.SourceType.DOWNLOAD);
                }
            }
        }
    }

    /**
     * Parses every pattern entry under category with MAKEUP_VERSION as a DOWNLOAD source. A
     * JSONException is logged and that entry skipped, so the remaining patterns are still parsed.
     */
    private static void parsePatterns(Iterable<MakeupTemplate.CategoryGroup> groups, String category, TemplateUtils.TemplateBundle bundle) {
        for (MakeupTemplate.CategoryGroup group : groups) {
            for (MakeupTemplate.CategoryGroup.PatternBlock block : group.patterns) {
                for (PatternEntry pattern : block.pattern) {
                    try {
                        pattern.parse(bundle, YMKPrimitiveData.SourceType.DOWNLOAD, category, TemplateUtils.MAKEUP_VERSION);
                    } catch (JSONException e) {
                        Log.e("ZipInfo", "handleDeclaredPatterns failed. ", e);
                    }
                }
            }
        }
    }

    /**
     * Returns absent when there is no preset or the first preset has no effects. Otherwise it
     * fills a new bundle in this order: category strings and look entries, category palettes,
     * accessory patterns, effects, and finally the look row and processInfo. Category palettes and
     * patterns are therefore already in the bundle before any parseEffect call.
     */
    public final Optional<TemplateUtils.TemplateBundle> toProcessData(MakeupMetadata metadata, YMKPrimitiveData.SourceType type) {
        Threads.assertWorkerThread();
        Objects.requireNonNull(type);
        MakeupTemplate makeup = this.makeup;
        if (!MoreCollections.isEmpty(makeup.presets) && !MoreCollections.isEmpty(makeup.presets.get(0).preset)) {
            // The version is parsed as a float for effects and palettes; the look row further down
            // parses the same text again with atoi.
            float version = TemplateConsts.atof(makeup.attr_version);
            MakeupTemplate.Preset preset = makeup.presets.get(0).preset.get(0);
            if (MoreCollections.isEmpty(preset.effect)) {
                Log.e("ZipInfo", "[toProcessData] effect is empty");
                return Optional.absent();
            }

            String presetGuid = preset.attr_guid;
            TemplateUtils.TemplateBundle bundle = new TemplateUtils.TemplateBundle();
            // For each look category with at least one text, 21 localized strings are added, all
            // keyed by the trimmed default text, plus one LookEntry whose category name is that
            // same text.
            for (MakeupTemplate.Preset.LookCategory lookCategory : preset.look_categories) {
                if (!MoreCollections.isEmpty(lookCategory.look_category)) {
                    MultiLangText text = lookCategory.look_category.get(0);
                    String key = firstOrDefault(text.def, "");
                    bundle.localizedStrings.add(new LocalizedString("def", key, firstOrDefault(text.def, "")));
                    bundle.localizedStrings.add(new LocalizedString("enu", key, firstOrDefault(text.enu, "")));
                    bundle.localizedStrings.add(new LocalizedString("cht", key, firstOrDefault(text.cht, "")));
                    bundle.localizedStrings.add(new LocalizedString("chs", key, firstOrDefault(text.chs, "")));
                    bundle.localizedStrings.add(new LocalizedString("jpn", key, firstOrDefault(text.jpn, "")));
                    bundle.localizedStrings.add(new LocalizedString("kor", key, firstOrDefault(text.kor, "")));
                    bundle.localizedStrings.add(new LocalizedString("deu", key, firstOrDefault(text.deu, "")));
                    bundle.localizedStrings.add(new LocalizedString("esp", key, firstOrDefault(text.esp, "")));
                    bundle.localizedStrings.add(new LocalizedString("fra", key, firstOrDefault(text.fra, "")));
                    bundle.localizedStrings.add(new LocalizedString("ita", key, firstOrDefault(text.ita, "")));
                    bundle.localizedStrings.add(new LocalizedString("plk", key, firstOrDefault(text.plk, "")));
                    bundle.localizedStrings.add(new LocalizedString("ptb", key, firstOrDefault(text.ptb, "")));
                    bundle.localizedStrings.add(new LocalizedString("ptg", key, firstOrDefault(text.ptg, "")));
                    bundle.localizedStrings.add(new LocalizedString("prt", key, firstOrDefault(text.prt, "")));
                    bundle.localizedStrings.add(new LocalizedString("rus", key, firstOrDefault(text.rus, "")));
                    bundle.localizedStrings.add(new LocalizedString("nld", key, firstOrDefault(text.nld, "")));
                    bundle.localizedStrings.add(new LocalizedString("idn", key, firstOrDefault(text.idn, "")));
                    bundle.localizedStrings.add(new LocalizedString("mys", key, firstOrDefault(text.mys, "")));
                    bundle.localizedStrings.add(new LocalizedString("tha", key, firstOrDefault(text.tha, "")));
                    bundle.localizedStrings.add(new LocalizedString("tur", key, firstOrDefault(text.tur, "")));
                    bundle.localizedStrings.add(new LocalizedString("fas", key, firstOrDefault(text.fas, "")));
                    String categoryName = firstOrDefault(lookCategory.look_category.get(0).def, "");
                    bundle.lookEntries.add(new LookEntry(presetGuid, preset.attr_look_type, categoryName, null, null, null, null));
                }
            }

            // Categories are parsed through their palette blocks only; eye_contact patterns are
            // handled separately by parseEyeContact.
            parsePalettes(makeup.eye_line, "eye_line", bundle);
            parsePalettes(makeup.eye_lash, "eye_lash", bundle);
            parsePalettes(makeup.eye_shadow, "eye_shadow", bundle);
            parsePalettes(makeup.eye_brow, "eye_brow", bundle);
            parsePalettes(makeup.eye_contact, "eye_contact", bundle);
            parsePalettes(makeup.skin_toner, "skin_toner", bundle);
            parsePalettes(makeup.blush, "blush", bundle);
            parsePalettes(makeup.skin_smooth, "skin_smooth", bundle);
            parsePalettes(makeup.lipstick, "lipstick", bundle);
            parsePalettes(makeup.hair_dye, "hair_dye", bundle);
            parsePalettes(makeup.lip_liner, "lip_liner", bundle);
            parsePalettes(makeup.face_contour_pattern, "face_contour_pattern", bundle);
            parsePalettes(makeup.nail, "nail", bundle);
            // Ring, bracelet and watch go through their pattern blocks, which findPatternGuid also
            // searches for effects of those types.
            parsePatterns(makeup.ring, "ring", bundle);
            parsePatterns(makeup.bracelet, "bracelet", bundle);
            parsePatterns(makeup.watch, "watch", bundle);

            // The effect's position i becomes its order (i + 1) in parseEffect.
            for (int i = 0; i < preset.effect.size(); ++i) {
                MakeupTemplate.Preset.Effect effect = preset.effect.get(i);
                // Pattern path: each pattern item gets its own group list, even with no palettes,
                // and parseEffect runs once per palette item, adding pairs to that group. After
                // all items of this effect, the list of groups is handed to
                // EffectRegistry.register.
                if (!MoreCollections.isEmpty(effect.patterns)) {
                    List patternGroups = new ArrayList<>();
                    for (MakeupTemplate.Preset.Effect.PatternList.PatternItem patternItem : effect.patterns.get(0).pattern) {
                        ArrayList<Pair<Integer, Pattern>> patternGroup = new ArrayList<>();
                        patternGroups.add(patternGroup);
                        if (!MoreCollections.isEmpty(patternItem.palettes)) {
                            for (MakeupTemplate.Preset.Effect.PatternList.PatternItem.PaletteList.PaletteItem paletteItem : patternItem.palettes.get(0).palette) {
                                parseEffect(type, bundle, effect, presetGuid, version, i, patternItem, paletteItem, patternGroup, null);
                            }
                        }
                    }

                    EffectRegistry.register(bundle, patternGroups);
                } else {
                    // Plain path: watch, bracelet and ring effects, matched ignoring case, look up
                    // a declared pattern GUID in their category catalog; any other type gets null,
                    // so parseEffect falls back to the effect's own pattern_guid.
                    String declaredPatternGuid;
                    if (!effect.effect_type.isEmpty()) {
                        String effectType = firstOrDefault(effect.effect_type, "");
                        if (effectType.equalsIgnoreCase("watch")) {
                            declaredPatternGuid = findPatternGuid(makeup.watch, effect);
                        } else if (effectType.equalsIgnoreCase("bracelet")) {
                            declaredPatternGuid = findPatternGuid(makeup.bracelet, effect);
                        } else if (!effectType.equalsIgnoreCase("ring")) {
                            declaredPatternGuid = null;
                        } else {
                            declaredPatternGuid = findPatternGuid(makeup.ring, effect);
                        }
                    } else {
                        declaredPatternGuid = null;
                    }

                    parseEffect(type, bundle, effect, presetGuid, version, i, null, null, null, declaredPatternGuid);
                }
            }

            // The look row takes name and description as the JSON of their first MultiLangText, or
            // "" when absent, and is marked downloaded only for DOWNLOAD sources.
            bundle.looks.add(new LookTable.Builder(presetGuid)
                    .setVersion(TemplateConsts.atoi(makeup.attr_version))
                    .setName(MoreCollections.isEmpty(preset.name) ? ""
                            : MultiLangText.toJSON(preset.name.get(0)).toString())
                    .setDescription(MoreCollections.isEmpty(preset.description) ? ""
                            : MultiLangText.toJSON(preset.description.get(0)).toString())
                    .setThumbnail(preset.attr_thumbnail).setPreviewImage(preset.attr_preview_image).setSourceType(type.name())
                    .setSupportedMode(preset.attr_supported_mode)
                    .setDownloaded(type == YMKPrimitiveData.SourceType.DOWNLOAD).setExtraInfo("")
                    .setDescriptorValue(metadata.getDescriptor().value).build());
            // processInfo is copied from the metadata unchanged.
            bundle.processInfo = metadata.getProcessInfo();
            return Optional.of(bundle);
        }

        // Reached when presets is empty or its first list holds no preset.
        Log.e("ZipInfo", "[toProcessData] preset is empty");
        return Optional.absent();
    }

    /**
     * Maps each eye_contact pattern's attr_guid to the resolver TaskPathResolver builds for it
     * under the metadata's files folder; a repeated GUID keeps the last entry.
     */
    public final Map<String, Map<String, TaskPathResolver>> buildFilePathMap(MakeupMetadata metadata) {
        Map<String, Map<String, TaskPathResolver>> map = new HashMap<>();
        for (MakeupTemplate.CategoryGroup group : makeup.eye_contact) {
            for (MakeupTemplate.CategoryGroup.PatternBlock block : group.patterns) {
                for (PatternEntry pattern : block.pattern) {
                    String filesFolderPath = DownloadFolderHelper.getFilesFolderPath(metadata);
                    map.put(pattern.attr_guid, TaskPathResolver.resolve(pattern, filesFolderPath));
                }
            }
        }

        return map;
    }

    /**
     * Parses every eye_contact pattern as a DOWNLOAD source with the given resource paths. Unlike
     * parsePatterns, a JSONException is rethrown unchecked, so the first failure stops the walk
     * and leaves the earlier patterns already added to bundle.
     */
    public final void parseEyeContact(TemplateUtils.TemplateBundle bundle, ResourcePaths resourcePaths) {
        for (MakeupTemplate.CategoryGroup group : makeup.eye_contact) {
            for (MakeupTemplate.CategoryGroup.PatternBlock block : group.patterns) {
                for (PatternEntry pattern : block.pattern) {
                    try {
                        pattern.parse(bundle, YMKPrimitiveData.SourceType.DOWNLOAD, "eye_contact", TemplateUtils.MAKEUP_VERSION, resourcePaths);
                    } catch (JSONException e) {
                        throw Unchecked.of(e);
                    }
                }
            }
        }
    }

    /**
     * Holds the template's structure as public final fields: version text, presets and one list of
     * category groups per category. The private constructor leaves every string "" and every list
     * empty.
     */
    public static final class MakeupTemplate {
        public static final MakeupTemplate INSTANCE = new MakeupTemplate();
        public final String attr_version;
        public final String attr_content_version;
        /**
         * Only the first preset of the first PresetList is read by toProcessData.
         */
        public final List<PresetList> presets;
        /**
         * Each category list is read by parsePalettes in toProcessData; ring, bracelet and watch
         * go to parsePatterns and findPatternGuid instead, and eye_contact is also walked by
         * buildFilePathMap and parseEyeContact.
         */
        public final List<CategoryGroup> eye_line;
        public final List<CategoryGroup> eye_lash;
        public final List<CategoryGroup> eye_shadow;
        public final List<CategoryGroup> eye_brow;
        public final List<CategoryGroup> eye_contact;
        public final List<CategoryGroup> skin_toner;
        public final List<CategoryGroup> blush;
        public final List<CategoryGroup> skin_smooth;
        public final List<CategoryGroup> lipstick;
        public final List<CategoryGroup> hair_dye;
        public final List<CategoryGroup> lip_liner;
        public final List<CategoryGroup> face_contour_pattern;
        public final List<CategoryGroup> nail;
        public final List<CategoryGroup> ring;
        public final List<CategoryGroup> bracelet;
        public final List<CategoryGroup> watch;

        private MakeupTemplate() {
            this.attr_version = "";
            this.attr_content_version = "";
            this.presets = Collections.emptyList();
            this.eye_line = Collections.emptyList();
            this.eye_lash = Collections.emptyList();
            this.eye_shadow = Collections.emptyList();
            this.eye_brow = Collections.emptyList();
            this.eye_contact = Collections.emptyList();
            this.skin_toner = Collections.emptyList();
            this.blush = Collections.emptyList();
            this.skin_smooth = Collections.emptyList();
            this.lipstick = Collections.emptyList();
            this.hair_dye = Collections.emptyList();
            this.lip_liner = Collections.emptyList();
            this.face_contour_pattern = Collections.emptyList();
            this.nail = Collections.emptyList();
            this.ring = Collections.emptyList();
            this.bracelet = Collections.emptyList();
            this.watch = Collections.emptyList();
        }

        /**
         * One look; attr_guid becomes the preset GUID of every effect row, look entry and the look
         * row built from it.
         */
        public static final class Preset {
            public final String attr_thumbnail;
            public final String attr_preview_image;
            public final String attr_supported_mode;
            public final String attr_look_type;
            public final String attr_guid;
            public final List<Effect> effect;
            public final List<MultiLangText> name;
            public final List<MultiLangText> description;
            /**
             * Only the first MultiLangText of each category is read, and categories with none are
             * skipped.
             */
            public final List<LookCategory> look_categories;

            private Preset() {
                this.attr_thumbnail = "";
                this.attr_preview_image = "";
                this.attr_supported_mode = "";
                this.attr_look_type = "";
                this.attr_guid = "";
                this.effect = Collections.emptyList();
                this.name = Collections.emptyList();
                this.description = Collections.emptyList();
                this.look_categories = Collections.emptyList();
            }

            /**
             * Wraps the localized names of one look category; its field is package-private and not
             * final, unlike its siblings.
             */
            public static final class LookCategory {
                List<MultiLangText> look_category;

                private LookCategory() {
                    this.look_category = Collections.emptyList();
                }
            }

            /**
             * Scalar attributes are lists of which only the first element, trimmed, is read
             * through firstOrDefault. Per-color attributes are lists of wrappers whose first
             * wrapper's inner list is indexed by color position.
             */
            public static final class Effect {
                public final List<String> effect_type;
                public final List<String> pattern_guid;
                public final List<String> palette_guid;
                public final List<String> sku_guid;
                public final List<String> item_guid;
                /**
                 * Only the first ColorSet is read.
                 */
                public final List<ColorSet> colors;
                public final List<ColorIntensityList> color_intensities;
                public final List<ColorIsShimmerList> color_is_shimmers;
                public final List<ShimmerIntensityList> shimmer_intensities;
                public final List<ShineIntensityList> shine_intensities;
                public final List<ShimmerDensityList> shimmer_densities;
                public final List<ShimmerGranularityList> shimmer_granularities;
                public final List<GlowIntensityList> glow_intensities;
                public final List<MetallicIntensityList> metallic_intensities;
                public final List<ShimmerColorList> shimmer_colors;
                /**
                 * Only the first PatternList is read; a non-empty value switches the effect to the
                 * pattern path in toProcessData.
                 */
                public final List<PatternList> patterns;
                /**
                 * Only the first TextureList is read; its IDs go to the effect extras.
                 */
                public final List<TextureList> textures;
                public final List<String> shape_guid;
                public final List<GlossList> glosses;
                public final List<TransparencyList> transparencies;
                public final List<TextureGuidList> texture_guids;
                public final List<String> hidden_intensity;
                public final List<String> browdefinition;
                public final List<String> browcurvature;
                public final List<String> browthickness;
                public final List<String> browpositionx;
                public final List<String> browpositiony;
                public final List<String> browheadlocation;
                public final List<String> browtaillocation;
                public final List<String> radius;
                /**
                 * Both this and inner_ratio must be present for a style row to be created.
                 */
                public final List<String> feather_strength;
                public final List<String> inner_ratio;
                public final List<String> foundation_intensity_mode;
                public final List<String> global_intensity;
                public final List<String> colored_mask_index;
                public final List<String> position;
                public final List<String> sku_set;
                public final List<String> ombre_range;
                public final List<String> ombre_line_offset;
                public final List<String> coloring_section;
                public final List<String> thickness;
                public final List<String> smoothness;
                public final List<String> intensity;
                public final List<String> nail_position;
                public final List<String> transparency;
                public final List<String> light;
                public final List<String> diffuse;
                public final List<String> reflection;
                public final List<String> contrast;
                public final List<String> roughness;
                public final List<String> finish_type;
                public final List<String> shimmer_opacity;
                public final List<String> textured_granularity;
                /**
                 * Scalar value passed straight to the extras builder, separate from the per-color
                 * shimmer_granularities lists.
                 */
                public final List<String> shimmer_granularity;
                /**
                 * Passed whole to the extras builder; a lipstick without a pattern also takes its
                 * pattern GUID from the first entry's first reference.
                 */
                public final List<EffectInfo.Extras.ColorReferences> color_references;
                public final List<String> style_guid;
                public final List<String> object_distance_ratio;
                public final List<String> object_distance_ratio_back;
                public final List<String> object_distance_ratio_palm;
                public final List<String> adaptive_rotate;
                public final List<String> is_rigid_body;
                public final List<String> fullness;
                public final List<String> wrinkless;

                private Effect() {
                    this.effect_type = Collections.emptyList();
                    this.pattern_guid = Collections.emptyList();
                    this.palette_guid = Collections.emptyList();
                    this.sku_guid = Collections.emptyList();
                    this.item_guid = Collections.emptyList();
                    this.colors = Collections.emptyList();
                    this.color_intensities = Collections.emptyList();
                    this.color_is_shimmers = Collections.emptyList();
                    this.shimmer_intensities = Collections.emptyList();
                    this.shine_intensities = Collections.emptyList();
                    this.shimmer_densities = Collections.emptyList();
                    this.shimmer_granularities = Collections.emptyList();
                    this.glow_intensities = Collections.emptyList();
                    this.metallic_intensities = Collections.emptyList();
                    this.shimmer_colors = Collections.emptyList();
                    this.patterns = Collections.emptyList();
                    this.textures = Collections.emptyList();
                    this.shape_guid = Collections.emptyList();
                    this.glosses = Collections.emptyList();
                    this.transparencies = Collections.emptyList();
                    this.texture_guids = Collections.emptyList();
                    this.hidden_intensity = Collections.emptyList();
                    this.browdefinition = Collections.emptyList();
                    this.browcurvature = Collections.emptyList();
                    this.browthickness = Collections.emptyList();
                    this.browpositionx = Collections.emptyList();
                    this.browpositiony = Collections.emptyList();
                    this.browheadlocation = Collections.emptyList();
                    this.browtaillocation = Collections.emptyList();
                    this.radius = Collections.emptyList();
                    this.feather_strength = Collections.emptyList();
                    this.inner_ratio = Collections.emptyList();
                    this.foundation_intensity_mode = Collections.emptyList();
                    this.global_intensity = Collections.emptyList();
                    this.colored_mask_index = Collections.emptyList();
                    this.position = Collections.emptyList();
                    this.sku_set = Collections.emptyList();
                    this.ombre_range = Collections.emptyList();
                    this.ombre_line_offset = Collections.emptyList();
                    this.coloring_section = Collections.emptyList();
                    this.thickness = Collections.emptyList();
                    this.smoothness = Collections.emptyList();
                    this.intensity = Collections.emptyList();
                    this.nail_position = Collections.emptyList();
                    this.transparency = Collections.emptyList();
                    this.light = Collections.emptyList();
                    this.diffuse = Collections.emptyList();
                    this.reflection = Collections.emptyList();
                    this.contrast = Collections.emptyList();
                    this.roughness = Collections.emptyList();
                    this.finish_type = Collections.emptyList();
                    this.shimmer_opacity = Collections.emptyList();
                    this.textured_granularity = Collections.emptyList();
                    this.shimmer_granularity = Collections.emptyList();
                    this.color_references = Collections.emptyList();
                    this.style_guid = Collections.emptyList();
                    this.object_distance_ratio = Collections.emptyList();
                    this.object_distance_ratio_back = Collections.emptyList();
                    this.object_distance_ratio_palm = Collections.emptyList();
                    this.adaptive_rotate = Collections.emptyList();
                    this.is_rigid_body = Collections.emptyList();
                    this.fullness = Collections.emptyList();
                    this.wrinkless = Collections.emptyList();
                }

                /**
                 * Elements are either plain strings or maps whose "inner_text" entry holds the
                 * texture ID.
                 */
                public static final class TextureList {
                    public final List<Object> texture;

                    private TextureList() {
                        this.texture = Collections.emptyList();
                    }
                }

                public static final class PatternList {
                    public final List<PatternItem> pattern;

                    private PatternList() {
                        this.pattern = Collections.emptyList();
                    }

                    /**
                     * One pattern choice within an effect; its GUID overrides the effect's
                     * pattern_guid, and its mask index becomes the key of the pair added to the
                     * group list.
                     */
                    public static final class PatternItem {
                        public final String attr_pattern_guid;
                        public final String attr_pattern_mask_index;
                        public final List<PaletteList> palettes;

                        private PatternItem() {
                            this.attr_pattern_guid = "";
                            this.attr_pattern_mask_index = "";
                            this.palettes = Collections.emptyList();
                        }

                        public static final class PaletteList {
                            public final List<PaletteItem> palette;

                            private PaletteList() {
                                this.palette = Collections.emptyList();
                            }

                            /**
                             * Its palette GUID overrides the effect's palette_guid; its color
                             * index is stored as text on the Pattern row and parsed by atoi into
                             * the extras.
                             */
                            public static final class PaletteItem {
                                public final String attr_palette_guid;
                                public final String attr_palette_color_index;

                                private PaletteItem() {
                                    this.attr_palette_guid = "";
                                    this.attr_palette_color_index = "";
                                }
                            }
                        }
                    }
                }

                /**
                 * Read only by the level pass, trimmed, with "" for missing positions.
                 */
                public static final class TextureGuidList {
                    public final List<String> texture_guid;

                    private TextureGuidList() {
                        this.texture_guid = Collections.emptyList();
                    }
                }

                /**
                 * Read by both passes: the plain pass parses with atoi, the level pass with atof
                 * and truncation.
                 */
                public static final class TransparencyList {
                    public final List<String> transparency;

                    private TransparencyList() {
                        this.transparency = Collections.emptyList();
                    }
                }

                /**
                 * Read by both passes, parsed per color position.
                 */
                public static final class GlossList {
                    public final List<String> gloss;

                    private GlossList() {
                        this.gloss = Collections.emptyList();
                    }
                }

                /**
                 * The plain pass accepts integer or color-string text; the level pass parses only
                 * with atof.
                 */
                public static final class ShimmerColorList {
                    public final List<String> shimmer_color;

                    private ShimmerColorList() {
                        this.shimmer_color = Collections.emptyList();
                    }
                }

                /**
                 * Read only by the plain-color pass.
                 */
                public static final class MetallicIntensityList {
                    public final List<String> metallic_intensity;

                    private MetallicIntensityList() {
                        this.metallic_intensity = Collections.emptyList();
                    }
                }

                /**
                 * Read only by the plain-color pass.
                 */
                public static final class ShineIntensityList {
                    public final List<String> shine_intensity;

                    private ShineIntensityList() {
                        this.shine_intensity = Collections.emptyList();
                    }
                }

                /**
                 * Read only by the plain-color pass.
                 */
                public static final class GlowIntensityList {
                    public final List<String> glow_intensity;

                    private GlowIntensityList() {
                        this.glow_intensity = Collections.emptyList();
                    }
                }

                /**
                 * Per-color values read by both passes, separate from the scalar
                 * shimmer_granularity field.
                 */
                public static final class ShimmerGranularityList {
                    public final List<String> shimmer_granularity;

                    private ShimmerGranularityList() {
                        this.shimmer_granularity = Collections.emptyList();
                    }
                }

                /**
                 * Read by both passes, parsed per color position.
                 */
                public static final class ShimmerDensityList {
                    public final List<String> shimmer_density;

                    private ShimmerDensityList() {
                        this.shimmer_density = Collections.emptyList();
                    }
                }

                /**
                 * Read by both passes, parsed per color position.
                 */
                public static final class ShimmerIntensityList {
                    public final List<String> shimmer_intensity;

                    private ShimmerIntensityList() {
                        this.shimmer_intensity = Collections.emptyList();
                    }
                }

                /**
                 * Read only by the plain pass through parseBoolean; its length is compared with
                 * the color count, and a mismatch is only logged.
                 */
                public static final class ColorIsShimmerList {
                    public final List<String> color_is_shimmer;

                    private ColorIsShimmerList() {
                        this.color_is_shimmer = Collections.emptyList();
                    }
                }

                /**
                 * Read by both passes; its texts also build the comma-joined intensity string for
                 * Pattern rows.
                 */
                public static final class ColorIntensityList {
                    public final List<String> color_intensity;

                    private ColorIntensityList() {
                        this.color_intensity = Collections.emptyList();
                    }
                }

                /**
                 * color entries feed the plain pass; level_color strings of 12 hex digits feed the
                 * level pass.
                 */
                public static final class ColorSet {
                    public final List<ColorEntry> color;
                    public final List<String> level_color;

                    private ColorSet() {
                        this.color = Collections.emptyList();
                        this.level_color = Collections.emptyList();
                    }

                    /**
                     * Both fields are trimmed when read: attr_guid becomes the color GUID and
                     * inner_text the color text.
                     */
                    public static final class ColorEntry {
                        public final String attr_guid;
                        public final String inner_text;

                        private ColorEntry() {
                            this.attr_guid = "";
                            this.inner_text = "";
                        }

                        public ColorEntry(String attr_guid, String inner_text) {
                            this.attr_guid = attr_guid;
                            this.inner_text = inner_text;
                        }
                    }
                }
            }
        }

        public static final class PresetList {
            public final List<Preset> preset;

            private PresetList() {
                this.preset = Collections.emptyList();
            }
        }

        /**
         * palettes blocks are parsed through ColorExtras and patterns blocks through PatternEntry;
         * findPatternGuid looks only at the first group's first pattern block.
         */
        public static final class CategoryGroup {
            public final List<PaletteBlock> palettes;
            public final List<PatternBlock> patterns;

            private CategoryGroup() {
                this.palettes = Collections.emptyList();
                this.patterns = Collections.emptyList();
            }

            public static final class PatternBlock {
                public final List<PatternEntry> pattern;

                private PatternBlock() {
                    this.pattern = Collections.emptyList();
                }
            }

            public static final class PaletteBlock {
                public final List<ColorExtras> palette;

                private PaletteBlock() {
                    this.palette = Collections.emptyList();
                }
            }
        }
    }
}
