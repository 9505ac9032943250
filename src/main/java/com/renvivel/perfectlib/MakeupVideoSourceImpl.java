/*
 * Adapts a VtoApplier to the MakeupVideoSource interface used by video consultation, and answers
 * peers' questions about supported features. Most methods post their work to the UI thread and
 * wrap the applier's string-error callback in an adapter: progress and completion are forwarded
 * with a null payload, and error strings become RuntimeExceptions. downloadAndApplySkuGuid first
 * resolves the palette guid with a database read on an io thread, then applies on the main thread.
 * Feature negotiation reads two static maps in ConstantHolder, and both maps have the same
 * thirteen feature-type keys.
 */
package com.renvivel.perfectlib;

import android.text.TextUtils;

import com.renvivel.common.PfCommons;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.MoreCollections;
import com.renvivel.perfectlib.exceptions.SkuNotFoundException;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.ph.database.ymk.pattern.PatternDao;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.perfectlib.ymk.model.ItemSubType;
import com.renvivel.perfectlib.ymk.model.SkuBeautyMode;
import com.renvivel.perfectlib.ymk.utility.Nulls;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableMap;
import com.renvivel.thirdparty.io.reactivex.Observable;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;
import com.renvivel.videoconsultsdk.api.Makeup;
import com.renvivel.videoconsultsdk.api.MakeupVideoSource;
import com.renvivel.videoconsultsdk.api.ProgressResultCallback;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class MakeupVideoSourceImpl implements MakeupVideoSource
{

    /**
     * Every operation goes through this applier. clearAllEffectsWithoutSkinSmooth casts it to
     * VtoApplier.MakeupCamApplier, so that method throws ClassCastException for any other
     * VtoApplier.
     */
    private final VtoApplier applier;

    MakeupVideoSourceImpl(final VtoApplier applier)
    {
        this.applier = applier;
    }

    @Override
    public void clearAllEffectsWithoutSkinSmooth(ProgressResultCallback<Void, Throwable> callback)
    {
        // The Observable has no scheduler, so blockingGet builds the list at once on the calling
        // thread: every PerfectEffect value except SKIN_SMOOTH.
        final List<PerfectEffect> clear = Observable.fromArray(PerfectEffect.values()).filter(effect -> effect != PerfectEffect.SKIN_SMOOTH).toList().blockingGet();

        // FunStickerActionHintCallback.NOP is passed because this path needs no sticker hints. The
        // SimpleMessage payload is dropped in the adapter below.
        PfCommons.runOnUiThread(() -> ((VtoApplier.MakeupCamApplier) applier).implementation.clearEffects(clear, new ProgressResultCallback<SimpleMessage, String>()
        {
            @Override
            public void complete(SimpleMessage data)
            {
                callback.complete(null);
            }

            @Override
            public void progress(double p, SimpleMessage data)
            {
                callback.progress(p, null);
            }

            @Override
            public void error(String error)
            {
                // The applier reports failures as plain strings, so each one is wrapped in a
                // RuntimeException to fit the Throwable-typed callback.
                callback.error(new RuntimeException(error));
            }
        }, VtoApplier.FunStickerActionHintCallback.NOP));
    }

    @Override
    public void clearEffect(final String type, final String subType, final ProgressResultCallback<Void, Throwable> callback)
    {
        // Does a linear scan for the first BeautyMode whose feature type string equals type,
        // ignoring case. For example, "lipstick" and "LIPSTICK" select the same mode.
        BeautyMode findBeauty = null;
        for (BeautyMode beautyMode : BeautyMode.values())
        {
            if (beautyMode.getFeatureType().toString().equalsIgnoreCase(type))
            {
                findBeauty = beautyMode;
                break;
            }
        }
        if (findBeauty == null)
        {
            // An unknown type fails through PfCommons.post, not inline, and nothing is sent to the
            // applier.
            PfCommons.post(() -> callback.error(new IllegalArgumentException("Unknown type=" + type)));
            return;
        }

        // subType is resolved against the found mode, so the same subType string can map to
        // different ItemSubTypes under different modes.
        final PerfectEffect perfectEffect = PerfectEffect.of(findBeauty, ItemSubType.of(findBeauty, subType));
        PfCommons.runOnUiThread(() -> applier.clearEffect(perfectEffect, new ProgressResultCallback<SimpleMessage, String>()
        {
            @Override
            public void complete(SimpleMessage data)
            {
                callback.complete(null);
            }

            @Override
            public void progress(double p, SimpleMessage data)
            {
                callback.progress(p, null);
            }

            @Override
            public void error(String error)
            {
                callback.error(new RuntimeException(error));
            }
        }));
    }

    @Override
    public void downloadAndApplyLookGuid(String lookGuid, ProgressResultCallback<Void, Throwable> callback)
    {
        PfCommons.runOnUiThread(() ->
        {
            final ProgressResultCallback<SimpleMessage, String> lookCallback = new ProgressResultCallback<SimpleMessage, String>()
            {
                @Override
                public void complete(SimpleMessage data)
                {
                    callback.complete(null);
                }

                @Override
                public void progress(double p, SimpleMessage data)
                {
                    callback.progress(p, null);
                }

                @Override
                public void error(String error)
                {
                    callback.error(new RuntimeException(error));
                }
            };
            // LookSetting.create wraps the guid unchanged. Downloading and applying both happen
            // inside applier.apply, whose progress flows through lookCallback.
            applier.apply(LookSetting.create(lookGuid), lookCallback);
        });
    }

    @Override
    public void downloadAndApplySkuGuid(String productGuid, String skuGuid, String paletteGuid,
                                        String patternGuid, ProgressResultCallback<Void, Throwable> callback)
    {

        // Runs on an io thread because it queries the pattern database. For example, sku "s1" with
        // palette "s1_3" and a stored pattern gives "s1_-1", while palette "p9" comes back
        // unchanged. A null paletteGuid makes startsWith throw, and that exception reaches
        // callback.error through the subscribe error handler.
        Single.fromCallable(() ->
        {
            // a palette of this SKU that has a stored pattern is applied as the SKU's default palette
            if (paletteGuid.startsWith(skuGuid + "_")
                && PatternDao.queryPattern(YMKDatabase.getReadableDatabase(), skuGuid, patternGuid, "") != null)
            {
                return skuGuid + "_-1";
            }
            return paletteGuid;
        })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(finalPaletteGuid ->
                {
                    // Null sku and palette guids become empty strings. The product and pattern
                    // guids are passed through as given.
                    final List<VtoSetting> vtoSettings = Collections.singletonList(
                        VtoSetting.builder()
                            .setProductGuid(productGuid)
                            .setSkuGuid(Nulls.toEmpty(skuGuid))
                            .setPaletteGuid(Nulls.toEmpty(finalPaletteGuid))
                            .setPatternGuid(patternGuid)
                            .build()
                    );
                    // observeOn(mainThread) above means apply is always invoked on the main
                    // thread.
                    applier.apply(vtoSettings, EffectConfig.DEFAULT, new ProgressResultCallback<SimpleMessage, String>()
                    {
                        @Override
                        public void complete(SimpleMessage data)
                        {
                            callback.complete(null);
                        }

                        @Override
                        public void progress(double p, SimpleMessage data)
                        {
                            callback.progress(p, null);
                        }

                        @Override
                        public void error(String error)
                        {
                            callback.error(new RuntimeException(error));
                        }
                    });
                },
                callback::error);
    }

    @Override
    public void getCurrentMakeups(ProgressResultCallback<List<Makeup>, Throwable> callback)
    {
        // Unlike the other operations, this calls the applier directly on the caller's thread. The
        // list is forwarded as is, and only errors are converted.
        applier.getProductIds(new ProgressResultCallback<List<Makeup>, String>()
        {
            @Override
            public void complete(List<Makeup> data)
            {
                callback.complete(data);
            }

            @Override
            public void progress(double p, List<Makeup> data)
            {
                callback.progress(p, data);
            }

            @Override
            public void error(String error)
            {
                callback.error(new RuntimeException(error));
            }
        });
    }

    @Override
    public void getEffectNameWithSkuGuid(String skuGuid, ProgressResultCallback<List<String>, Throwable> callback)
    {
        // A null or empty guid is rejected before any lookup, with the error delivered through
        // PfCommons.post.
        if (TextUtils.isEmpty(skuGuid))
        {
            PfCommons.post(() -> callback.error(new IllegalArgumentException("Empty guid.")));
            return;
        }

        final SkuHandler skuHandler = SkuHandler.getInstance();
        // A missing SkuHandler instance is reported as an IllegalStateException, not a crash.
        if (skuHandler == null)
        {
            PfCommons.post(() -> callback.error(new IllegalStateException("SDK released.")));
            return;
        }

        // Only one guid is requested, but the results are still searched for a case-insensitive
        // guid match. The first match completes with a two-element list, [feature type string,
        // subtype key]. An empty result or no match ends in SkuNotFoundException, so exactly one
        // of complete or error is called.
        skuHandler.getProductInfosWithGuids(Collections.singletonList(skuGuid),
            productInfos ->
            {
                if (!MoreCollections.isEmpty(productInfos))
                {
                    for (final ProductInfo productInfo : productInfos)
                    {
                        if (skuGuid.equalsIgnoreCase(productInfo.getGuid()))
                        {
                            final PerfectEffect perfectEffect = productInfo.getPerfectEffect();
                            callback.complete(Arrays.asList(perfectEffect.beautyMode.getFeatureType().toString(), perfectEffect.itemSubType.getKey()));
                            return;
                        }
                    }
                }
                callback.error(new SkuNotFoundException("Can't find SKU=" + skuGuid));
            });
    }

    @Override
    public String getMakeupVer()
    {
        // getPeerSupportedFeatures parses a peer's version with Float.parseFloat, so this value
        // must stay parseable as a float.
        return "91.0";
    }

    @Override
    public List<String> getPeerSupportedFeatures(List<String> peerSupportedSkuTypes, final String peerMakeupVer)
    {
        // A null or non-numeric peer version throws here, directly to the caller.
        final float peerVersion = Float.parseFloat(peerMakeupVer);

        // 找出版本號較低的設定
        return Observable.fromIterable(peerSupportedSkuTypes)
            .filter(featureType ->
            {
                // Feature types missing from featureVersions are dropped. For example, with peer
                // version "36.5", FACE_CONTOUR_PATTERN (36) is kept and EYE_SHADOW (37) is
                // dropped.
                final Float version = ConstantHolder.featureVersions.get(featureType);
                return version != null && Float.compare(version, peerVersion) <= 0;
            })
            // 將 BeautyMode 及 ItemSubType 進行組合
            .flatMap(featureType ->
            {
                final BeautyMode beautyMode = BeautyMode.valueOfSkuFeatureType(featureType);
                // A feature string with no matching BeautyMode contributes nothing to the result.
                if (beautyMode == BeautyMode.UNDEFINED)
                {
                    return Observable.empty();
                }
                // Expands the mode into every ItemSubType whose primaryType is that mode, and each
                // pair becomes a PerfectEffect name. A pair that PerfectEffect.of rejects is
                // logged and skipped, so the result can be shorter than the expansion. The whole
                // chain runs synchronously via blockingGet.
                return Observable
                    .fromArray(ItemSubType.values())
                    .filter(itemSubType -> itemSubType.primaryType == beautyMode)
                    .toList()
                    // 沒有下級設定的功能使用 NONE
                    .flattenAsObservable(itemSubTypes -> itemSubTypes.isEmpty() ? Collections.singletonList(ItemSubType.NONE) : itemSubTypes)
                    .flatMap(itemSubType -> Observable.fromCallable(() -> PerfectEffect.of(BeautyMode.valueOfSkuFeatureType(featureType), itemSubType).name())
                        .onErrorResumeNext(error ->
                        {
                            Log.e("MakeupVideoSourceImpl", "Can't convert to PerfectEffect.", error);
                            return Observable.empty();
                        })
                    );
            })
            .toList()
            .blockingGet();
    }

    @Override
    public Map<String, Integer> getSupportedFeaturesWithProtocolVer()
    {
        // Returns the same immutable map instance on every call.
        return ConstantHolder.supportedFeatures;
    }

    /**
     * The maps are built once, when this holder is first used. ImmutableMap.Builder.build throws
     * on a duplicate key, which would fail the holder's class initialization.
     */
    private static final class ConstantHolder
    {

        /**
         * Values are handed unchanged to callers of getSupportedFeaturesWithProtocolVer.
         */
        static final Map<String, Integer> supportedFeatures;
        /**
         * A threshold per feature type that a peer's version must reach or exceed. A feature
         * absent from this map is never reported as supported by a peer.
         */
        static final Map<String, Float> featureVersions;

        static
        {
            supportedFeatures = ImmutableMap.<String, Integer>builder()
                .put(SkuBeautyMode.FeatureType.EYE_SHADOW.toString(), 1)
                .put(SkuBeautyMode.FeatureType.EYE_CONTACT.toString(), 10)
                .put(SkuBeautyMode.FeatureType.FACE_CONTOUR_PATTERN.toString(), 1)
                .put(SkuBeautyMode.FeatureType.BLUSH.toString(), 1)
                .put(SkuBeautyMode.FeatureType.EYE_BROW.toString(), 1)
                .put(SkuBeautyMode.FeatureType.EYE_LASH.toString(), 1)
                .put(SkuBeautyMode.FeatureType.EYE_LINE.toString(), 1)
                .put(SkuBeautyMode.FeatureType.EYE_WEAR.toString(), 1)
                .put(SkuBeautyMode.FeatureType.HAIR_BAND.toString(), 1)
                .put(SkuBeautyMode.FeatureType.HAIR_DYE.toString(), 1)
                .put(SkuBeautyMode.FeatureType.LIP_LINER.toString(), 1)
                .put(SkuBeautyMode.FeatureType.LIPSTICK.toString(), 1)
                .put(SkuBeautyMode.FeatureType.SKIN_TONE.toString(), 1)
                .build();

            featureVersions = ImmutableMap.<String, Float>builder()
                .put(SkuBeautyMode.FeatureType.EYE_SHADOW.toString(), 37f)
                .put(SkuBeautyMode.FeatureType.EYE_CONTACT.toString(), 1f)
                .put(SkuBeautyMode.FeatureType.FACE_CONTOUR_PATTERN.toString(), 36f)
                .put(SkuBeautyMode.FeatureType.BLUSH.toString(), 1f)
                .put(SkuBeautyMode.FeatureType.EYE_BROW.toString(), 36f)
                .put(SkuBeautyMode.FeatureType.EYE_LASH.toString(), 1f)
                .put(SkuBeautyMode.FeatureType.EYE_LINE.toString(), 1f)
                .put(SkuBeautyMode.FeatureType.EYE_WEAR.toString(), 1f)
                .put(SkuBeautyMode.FeatureType.HAIR_BAND.toString(), 1f)
                .put(SkuBeautyMode.FeatureType.HAIR_DYE.toString(), 1f)
                .put(SkuBeautyMode.FeatureType.LIP_LINER.toString(), 40f)
                .put(SkuBeautyMode.FeatureType.LIPSTICK.toString(), 1f)
                .put(SkuBeautyMode.FeatureType.SKIN_TONE.toString(), 1f)
                .build();
        }
    }
}
