/*
 * Holds the identifiers and settings for one VTO effect as an immutable value built through
 * Builder. Builder setters turn the "N/A" placeholder into an empty string, build checks the
 * combination of values, and the constructor then turns empty or null GUIDs back into "N/A". As a
 * result, every GUID getter returns either a real id or INVALID_ID and never null or empty.
 * toBuilder reverses this so that an existing EffectId can be copied and changed.
 */
package com.renvivel.perfectlib;

import android.text.TextUtils;

import com.renvivel.common.utility.MoreCollections;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.ph.camera.CameraSetting;
import com.renvivel.perfectlib.ph.utility.EffectItem;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.perfectlib.ymk.model.ItemSubType;
import com.renvivel.thirdparty.com.google.common.base.MoreObjects;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A data class containing the data needed to apply a VTO effect.
 */
public final class EffectId
{
    /**
     * Placeholder for a missing GUID; the builder setters strip it, matching without case, and the
     * constructor stores it wherever a GUID is empty.
     */
    public static final String INVALID_ID = "N/A";

    final PerfectEffect type;
    final String skuSetGuid;
    final String productGuid;
    final String skuItemGuid;
    final String subItemGuid;
    final String subSubItemGuid;
    final String funStickerGuid;
    final String wearingStyleGuid;
    final List<Integer> intensities;
    final NailPosition nailPosition;
    /**
     * Not final and not copied from the builder; it is derived from the parameter when that
     * parameter is an EffectItem.
     */
    private RingPosition ringPosition;
    final List<YMKPrimitiveData.MakeupColor> colors;
    final EffectConfig config;
    final VtoSetting.Parameter parameter;
    final CameraSetting cameraSetting;
    private final String paletteGuid;
    private final String patternGuid;

    /**
     * Only build and the BeautyMode constructor call this, and only build applies the size and
     * GUID checks first.
     */
    private EffectId(final Builder builder)
    {
        type = builder.type;
        skuSetGuid = orInvalidId(builder.skuSetGuid);
        productGuid = orInvalidId(builder.productGuid);
        skuItemGuid = orInvalidId(builder.skuItemGuid);
        subItemGuid = orInvalidId(builder.subItemGuid);
        subSubItemGuid = orInvalidId(builder.subSubItemGuid);
        funStickerGuid = orInvalidId(builder.funStickerGuid);
        wearingStyleGuid = orInvalidId(builder.wearingStyleGuid);
        // Copies into immutable lists, so later changes to the caller's list do not reach this
        // object; Guava's copyOf rejects null elements.
        intensities = ImmutableList.copyOf(builder.intensities);
        nailPosition = builder.nailPosition;
        // A parameter that is null or not an EffectItem gives a null ring position.
        ringPosition = builder.parameter instanceof EffectItem
                ? ((EffectItem) builder.parameter).ringPosition
                : null;
        colors = ImmutableList.copyOf(builder.colors);
        config = builder.config;
        parameter = builder.parameter;
        cameraSetting = builder.cameraSetting;
        // Run last, after every other field is assigned, because both helpers receive this object.
        paletteGuid = new EffectId$1(this).get();
        patternGuid = new EffectId$2(this).get();
    }

    /**
     * Builds the effect type from the beauty mode with no subtype; it calls the private
     * constructor directly, so colors stay empty and build's size check is not applied.
     */
    EffectId(final BeautyMode beautyMode, final List<Integer> intensities)
    {
        this(newBuilder(PerfectEffect.of(beautyMode, ItemSubType.NONE)).setIntensities(intensities));
    }

    /**
     * Round-trips through the setters: stored "N/A" values become "" again and the constructor
     * turns them back into "N/A". ringPosition, paletteGuid and patternGuid are not copied but
     * derived again from the new object.
     */
    static Builder toBuilder(final EffectId effectId)
    {
        return new Builder(effectId.type)
                .setSkuSetGuid(effectId.skuSetGuid)
                .setProductGuid(effectId.productGuid)
                .setSkuItemGuid(effectId.skuItemGuid)
                .setSubItemGuid(effectId.subItemGuid)
                .setSubSubItemGuid(effectId.subSubItemGuid)
                .setFunStickerGuid(effectId.funStickerGuid)
                .setWearingStyleGuid(effectId.wearingStyleGuid)
                .setIntensities(effectId.intensities)
                .setNailPosition(effectId.nailPosition)
                .setColors(effectId.colors)
                .setConfig(effectId.config)
                .setParameter(effectId.parameter)
                .setCameraSetting(effectId.cameraSetting);
    }

    static Builder newBuilder(final PerfectEffect perfectEffect)
    {
        return new Builder(perfectEffect);
    }

    /**
     * For example, null or "" becomes "N/A", while "abc" is returned unchanged.
     */
    static String orInvalidId(final String id)
    {
        return TextUtils.isEmpty(id) ? INVALID_ID : id;
    }

    /**
     * For example, "n/a" and "N/A" become "", while null passes through as null.
     */
    static String stripInvalidId(final String id)
    {
        return INVALID_ID.equalsIgnoreCase(id) ? "" : id;
    }

    /**
     * Returns the fun sticker guid.
     */
    public final String getFunStickerGuid()
    {
        return funStickerGuid;
    }

    /**
     * Returns the intensity list of the effect.
     */
    public final List<Integer> getIntensities()
    {
        return intensities;
    }

    /**
     * Returns the {@link NailPosition} of the effect, may be {@code null}.
     */
    public final NailPosition getNailPosition()
    {
        return nailPosition;
    }

    public final String getPaletteGuid()
    {
        return paletteGuid;
    }

    public final String getPatternGuid()
    {
        return patternGuid;
    }

    /**
     * Retrieves the product guid (VTO Product GUID)
     */
    public final String getProductGuid()
    {
        return productGuid;
    }

    /**
     * Returns the {@link RingPosition} of the effect, or {@code null} if it has none.
     */
    public final RingPosition getRingPosition()
    {
        return ringPosition;
    }

    /**
     * Retrieves the SKU guid (VTO SKU GUID)
     */
    public final String getSkuGuid()
    {
        return skuItemGuid;
    }

    /**
     * Retrieves the SKU set guid.
     */
    public final String getSkuSetGuid()
    {
        return skuSetGuid;
    }

    /**
     * Retrieves the effect type.
     */
    public final PerfectEffect getType()
    {
        return type;
    }

    /**
     * Returns the wearing style guid.
     */
    public final String getWearingStyleGuid()
    {
        return wearingStyleGuid;
    }

    /**
     * The product GUID is printed under the label "skuGuid"; colors, config, parameter, camera
     * setting and the palette and pattern GUIDs are left out.
     */
    @Override
    public final String toString()
    {
        return MoreObjects.toStringHelper(EffectId.class)
                .add("type", type.name())
                .add("skuSetGuid", skuSetGuid)
                .add("skuGuid", productGuid)
                .add("skuItemGuid", skuItemGuid)
                .add("subItemGuid", subItemGuid)
                .add("subSubItemGuid", subSubItemGuid)
                .add("funStickerGuid", funStickerGuid)
                .add("wearingStyleGuid", wearingStyleGuid)
                .add("intensities", intensities)
                .add("nailPosition", nailPosition)
                .toString();
    }

    static final class Builder
    {
        private String skuSetGuid;
        private String productGuid;
        private String skuItemGuid;
        private String subItemGuid;
        private String subSubItemGuid;
        private String funStickerGuid;
        private String wearingStyleGuid;
        private NailPosition nailPosition;
        private VtoSetting.Parameter parameter;
        private CameraSetting cameraSetting;
        /**
         * Both lists default to empty, so a builder that sets neither passes the size check in
         * build.
         */
        private List<Integer> intensities = Collections.EMPTY_LIST;
        private List<YMKPrimitiveData.MakeupColor> colors = Collections.EMPTY_LIST;
        /**
         * Never null: setConfig also maps null to DEFAULT.
         */
        private EffectConfig config = EffectConfig.DEFAULT;
        private final PerfectEffect type;

        private Builder(final PerfectEffect type)
        {
            // A null effect type fails here, before any other value can be set.
            this.type = Objects.requireNonNull(type);
        }

        final Builder setConfig(final EffectConfig config)
        {
            this.config = config == null ? EffectConfig.DEFAULT : config;
            return this;
        }

        final Builder setNailPosition(final NailPosition nailPosition)
        {
            this.nailPosition = nailPosition;
            return this;
        }

        final Builder setParameter(final VtoSetting.Parameter parameter)
        {
            this.parameter = parameter;
            return this;
        }

        final Builder setCameraSetting(final CameraSetting cameraSetting)
        {
            this.cameraSetting = cameraSetting;
            return this;
        }

        final Builder setSkuSetGuid(final String skuSetGuid)
        {
            this.skuSetGuid = stripInvalidId(skuSetGuid);
            return this;
        }

        final Builder setIntensities(final List<Integer> intensities)
        {
            // A null list is stored as an empty list, so build can compare sizes without a null
            // check.
            this.intensities = MoreCollections.nullToEmpty(intensities);
            return this;
        }

        /**
         * @throws IllegalStateException If intensities and colors have different sizes,
         *                               or skuSetGuid and skuGuid are both not empty.
         */
        final EffectId build()
        {
            // The check runs on stripped values, so "N/A" counts as empty; for example,
            // setSkuSetGuid("N/A") followed by setProductGuid("p1") passes.
            if (!TextUtils.isEmpty(skuSetGuid) && !TextUtils.isEmpty(productGuid))
            {
                throw new IllegalStateException("Only can setup one of skuSetGuid and skuGuid, both of them are not empty!");
            }

            // Intensities and colors are paired by position; for example, intensities [50] with no
            // colors throws, while [50] with one color passes.
            if (intensities.size() != colors.size())
            {
                throw new IllegalStateException("Size of intensity and color list is not the same!");
            }
            return new EffectId(this);
        }

        final Builder setProductGuid(final String productGuid)
        {
            this.productGuid = stripInvalidId(productGuid);
            return this;
        }

        final Builder setColors(final List<YMKPrimitiveData.MakeupColor> colors)
        {
            // Null becomes an empty list, the same as intensities, so the two lists stay
            // comparable in build.
            this.colors = MoreCollections.nullToEmpty(colors);
            return this;
        }

        final Builder setSkuItemGuid(final String skuItemGuid)
        {
            this.skuItemGuid = stripInvalidId(skuItemGuid);
            return this;
        }

        final Builder setSubItemGuid(final String subItemGuid)
        {
            this.subItemGuid = stripInvalidId(subItemGuid);
            return this;
        }

        final Builder setSubSubItemGuid(final String subSubItemGuid)
        {
            this.subSubItemGuid = stripInvalidId(subSubItemGuid);
            return this;
        }

        final Builder setFunStickerGuid(final String funStickerGuid)
        {
            this.funStickerGuid = stripInvalidId(funStickerGuid);
            return this;
        }

        final Builder setWearingStyleGuid(final String wearingStyleGuid)
        {
            this.wearingStyleGuid = stripInvalidId(wearingStyleGuid);
            return this;
        }
    }
}
