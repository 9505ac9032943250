/*
 * Each create test starts an UnlicensedSdk and calls a static create on one applier with a camera
 * or photo target and a recording callback. The first call that callback receives must be a
 * failure carrying the refusal message. The final test needs no licence; it checks how the
 * EffectId builder treats a SKU set guid and a product guid.
 */
package com.renvivel.perfectlib;

import static com.renvivel.perfectlib.UnlicensedSdk.REFUSAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each VTO applier's create, on the camera and photo targets, ends in the licence refusal: the
 * hand and accessory functionalities stay off while the licence is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class VtoAppliersTest {
  private UnlicensedSdk sdk;

  @Before
  public void start() throws Exception {
    sdk = new UnlicensedSdk();
  }

  @After
  public void stop() {
    // Stops the app that start created, so the next test begins with a new UnlicensedSdk.
    sdk.app.stop();
  }

  @Test
  public void accessoryOnACamera() throws Exception {
    AccessoryVtoApplier.create(new AccessoryCam(), sdk.callback(AccessoryVtoApplier.CreateCallback.class));
    assertEquals(REFUSAL, sdk.awaitFailure());
  }

  @Test
  public void braceletOnAPhoto() throws Exception {
    BraceletVtoApplier.create(new PhotoHandAr(), sdk.callback(BraceletVtoApplier.CreateCallback.class));
    assertEquals(REFUSAL, sdk.awaitFailure());
  }

  @Test
  public void jewelryOnACamera() throws Exception {
    JewelryVtoApplier.create(new HandCam(), sdk.callback(JewelryVtoApplier.CreateCallback.class));
    assertEquals(REFUSAL, sdk.awaitFailure());
  }

  @Test
  public void nailsOnACamera() throws Exception {
    HandCam camera = new HandCam();
    NailVtoApplier.create(camera, sdk.callback(NailVtoApplier.CreateCallback.class));
    assertEquals(REFUSAL, sdk.awaitFailure());
    // The camera's functionalities list is still empty afterward, so the refusal comes before any
    // nail functionality is added to it.
    assertEquals("an unlicensed camera never has the nail functionality", 0, camera.functionalities.size());
  }

  @Test
  public void ringOnAPhoto() throws Exception {
    RingVtoApplier.create(new PhotoHandAr(), sdk.callback(RingVtoApplier.CreateCallback.class));
    assertEquals(REFUSAL, sdk.awaitFailure());
  }

  @Test
  public void anEffectIdNamesEitherASkuSetOrAProduct() {
    EffectId.Builder both = EffectId.newBuilder(PerfectEffect.RING).setSkuSetGuid("set").setProductGuid("product");
    // Naming both a SKU set and a product makes build throw.
    assertThrows(IllegalStateException.class, both::build);
    // A SKU set guid of "N/A" reads back as INVALID_ID, so it does not count as naming a set and
    // build succeeds; the palette guid is taken from the SKU item guid.
    EffectId effect = EffectId.newBuilder(PerfectEffect.RING).setSkuSetGuid("N/A").setProductGuid("product").setSkuItemGuid("item").build();
    assertEquals(EffectId.INVALID_ID, effect.getSkuSetGuid());
    assertEquals("item", effect.getPaletteGuid());
  }
}
