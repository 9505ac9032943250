package com.renvivel.perfectlib.ph.utility;

import com.renvivel.perfectlib.PerfectEffect;
import com.renvivel.perfectlib.RingPosition;
import com.renvivel.perfectlib.VtoSetting;

/**
 * A hand effect ready to draw: what it is, the product it comes from, and its 3D object, material
 * and texture files; a ring also has its finger and engine values.
 */
public final class EffectItem extends RingApplySetting implements VtoSetting.Parameter {
    public final PerfectEffect perfectEffect;
    public final String skuSetGuid;
    public final String productGuid;
    public final String skuItemGuid;
    public final String object3d;
    public final String material;
    public final String texture;

    public EffectItem(PerfectEffect perfectEffect, String skuSetGuid, String productGuid, String skuItemGuid, String object3d, String material,
            String texture, RingApplySetting ring) {
        super(ring.ringPosition, ring.ring3dObject, ring.engineArgument, ring.engineOption, ring.engineValue);
        this.perfectEffect = perfectEffect;
        this.skuSetGuid = skuSetGuid;
        this.productGuid = productGuid;
        this.skuItemGuid = skuItemGuid;
        this.object3d = object3d;
        this.material = material;
        this.texture = texture;
    }
}
