package com.renvivel.perfectlib;

import static com.renvivel.perfectlib.UnlicensedSdk.REFUSAL;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.renvivel.videoconsultsdk.api.ProgressResultCallback;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The makeup and skin entry points on the app's activity, with the licence refused: creating a
 * makeup camera, a photo makeup (the only way to its PhotoMakeupInternal), a live skin care or a
 * skin emulation ends in the refusal; the video call bridge's SKU lookup finds nothing without the
 * catalogue, and its own rules still hold.
 */
@RunWith(RobolectricTestRunner.class)
public class MakeupEntriesTest {
  private UnlicensedSdk sdk;

  @Before
  public void start() throws Exception {
    sdk = new UnlicensedSdk();
  }

  @After
  public void stop() {
    sdk.app.stop();
  }

  @Test
  public void makeupCamera() throws Exception {
    MakeupCam.create(new CameraView(sdk.app.activity), sdk.callback(MakeupCam.CreateCallback.class));
    assertEquals(REFUSAL, sdk.awaitFailure());
  }

  @Test
  public void photoMakeup() throws Exception {
    PhotoMakeup.create(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888), sdk.callback(PhotoMakeup.CreateCallback.class));
    assertEquals(REFUSAL, sdk.awaitFailure());
  }

  @Test
  public void liveSkinCare() throws Exception {
    SkinCareLive.create(new CameraView(sdk.app.activity), sdk.callback(SkinCareLive.CreateCallback.class));
    assertEquals(REFUSAL, sdk.awaitFailure());
  }

  @Test
  public void skinEmulation() throws Exception {
    SkinEmulation.create(sdk.callback(SkinEmulation.CreateCallback.class));
    assertEquals(REFUSAL, sdk.awaitFailure());
  }

  @Test
  @SuppressWarnings("unchecked")
  public void videoCallBridge() throws Exception {
    MakeupVideoSourceImpl source = new MakeupVideoSourceImpl(null);
    source.getEffectNameWithSkuGuid("sku-1", sdk.callback(ProgressResultCallback.class));
    assertEquals("Can't find SKU=sku-1", sdk.awaitFailure());
    // A peer gets the effects whose SKU types it supports at its makeup version: eye shadow needs 37.
    assertEquals(Arrays.asList("FOUNDATION", "HAIR_COLOR"),
        source.getPeerSupportedFeatures(Arrays.asList("skin_tone", "eye_shadow", "hair_dye", "unknown"), "1.0"));
  }
}
