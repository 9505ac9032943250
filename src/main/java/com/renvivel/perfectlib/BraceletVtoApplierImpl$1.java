/*
 * Adapts a BraceletVtoApplierImpl to the HandVtoApplierImpl base by forwarding the apply, prepare,
 * clear and release steps to it. Effect items are turned into bracelet EffectIds built either from
 * a SKU set or from a product and SKU item. Ring items are never produced, so no ring positions
 * come from this class.
 */
package com.renvivel.perfectlib;

import android.graphics.Bitmap;

import com.renvivel.perfectlib.ph.clflurry.ClflurryEvents;
import com.renvivel.perfectlib.ph.unit.sku.SkuSetGuids;
import com.renvivel.perfectlib.ph.utility.EffectItem;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.thirdparty.io.reactivex.disposables.CompositeDisposable;

import java.util.Collections;
import java.util.List;

class BraceletVtoApplierImpl$1 extends HandVtoApplierImpl {

    /**
     * Target of every forwarded call; it is set once by the constructor and never reassigned
     * afterwards.
     */
    private BraceletVtoApplierImpl braceletVtoApplierImpl;

    BraceletVtoApplierImpl$1(BraceletVtoApplierImpl braceletVtoApplierImpl, String str, CompositeDisposable compositeDisposable, PerfectEffect perfectEffect, ClflurryEvents.ClflurrySource clflurrySource) {
        super(str, compositeDisposable, perfectEffect, clflurrySource);
        this.braceletVtoApplierImpl = braceletVtoApplierImpl;
    }

    @Override
    final EffectId toEffectId(EffectItem effectItem) {
        String str = effectItem.skuSetGuid;
        EffectId build;
        // The two branches keep skuSetGuid and productGuid from both being set, which
        // EffectId.Builder.build would reject with IllegalStateException.
        if (SkuSetGuids.isValid(str)) {
            build = EffectId.newBuilder(PerfectEffect.BRACELET).setSkuSetGuid(effectItem.skuSetGuid).build();
        } else {
            // The effect item itself is stored as the parameter, which lets EffectId read its
            // ringPosition when it is constructed.
            build = EffectId.newBuilder(PerfectEffect.BRACELET).setProductGuid(effectItem.productGuid).setSkuItemGuid(effectItem.skuItemGuid).setParameter(effectItem).build();
        }
        return build;
    }

    @Override
    final ListenableFuture<Bitmap> applyEffects(List<EffectItem> list) {
        return this.braceletVtoApplierImpl.applyEffects(list);
    }

    @Override
    final List<EffectItem> toRingEffectItems(List<VtoSetting> list, List<RingPosition> list2) throws IllegalStateException {
        // Always returns an empty list, whatever settings and positions are passed in.
        return Collections.EMPTY_LIST;
    }

    @Override
    final void prepareEffects() {
        this.braceletVtoApplierImpl.prepareEffects();
    }

    @Override
    final ListenableFuture<Bitmap> clearEffects() {
        return this.braceletVtoApplierImpl.clearEffects();
    }

    @Override
    final List<EffectItem> toEffectItems(List<VtoSetting> _settings) throws IllegalStateException {
        // Delegates to a static converter, so the conversion does not depend on the wrapped
        // instance's state.
        return BraceletVtoApplierImpl.toEffectItems(_settings);
    }

    @Override
    final void releaseEffects() {
        this.braceletVtoApplierImpl.releaseEffects();
    }
}
