package com.renvivel.perfectlib;

import static com.renvivel.perfectlib.UnlicensedSdk.REFUSAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.renvivel.perfectlib.hc.YMKDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The syncs of the hair recommendations, the nail and jewelry looks and the tags, with the licence
 * refused: the SDK refuses where it checks the licence itself, and the SDK server (the licence
 * stand-in) refuses the rest with 403.
 */
@RunWith(RobolectricTestRunner.class)
public class RecommendationsLooksTagsTest {
  private UnlicensedSdk sdk;

  @Before
  public void start() throws Exception {
    sdk = new UnlicensedSdk();
  }

  @After
  public void stop() {
    sdk.app.stop();
  }

  /** The failure is the server's 403 to the request of the path (after the licence request). */
  private void assertServerRefused(String path) throws InterruptedException {
    assertTrue(sdk.awaitFailure().startsWith("HTTP 403"));
    assertTrue(sdk.app.licenseServer.requests().get(1).startsWith(path));
  }

  @Test
  public void hairCare() throws Exception {
    RecommendationHandler.getInstance().syncServer(RecommendationType.HAIR_CARE, sdk.callback(RecommendationHandler.SyncServerCallback.class));
    assertEquals(REFUSAL, sdk.awaitFailure());
    HairCareRecommendationHandler.getInstance().syncServer(sdk.callback(RecommendationHandler.SyncServerCallback.class));
    assertServerRefused("/service/v2/haircare/recommendation?");
  }

  /** A second clear, refused while the first one runs, leaves syncs refused until the first ends. */
  @Test
  public void hairCareSyncWhileAClearRuns() throws Exception {
    HairCareRecommendationHandler handler = HairCareRecommendationHandler.getInstance();
    SQLiteDatabase database = YMKDatabase.getWritableDatabase();
    // The first clear waits for the database, which this transaction holds.
    database.beginTransaction();
    try {
      handler.clearAll().subscribe();
      sdk.app.await(handler.clearingAll::get);
      assertThrows(IllegalStateException.class, () -> handler.clearAll().blockingAwait());
      handler.syncServer(sdk.callback(RecommendationHandler.SyncServerCallback.class));
      assertEquals("clearAll() is running", sdk.awaitFailure());
    } finally {
      database.endTransaction();
    }
    sdk.app.await(() -> !handler.clearingAll.get());
  }

  @Test
  public void hairDye() throws Exception {
    RecommendationHandler.getInstance().syncServer(RecommendationType.HAIR_COLOR, sdk.callback(RecommendationHandler.SyncServerCallback.class));
    assertEquals(REFUSAL, sdk.awaitFailure());
    HairDyeRecommendationHandler.getInstance().syncServer(sdk.callback(RecommendationHandler.SyncServerCallback.class));
    assertEquals(REFUSAL, sdk.awaitFailure());
  }

  @Test
  public void nailLooks() throws Exception {
    LookHandler.getInstance().nailLookHandler.syncServer(sdk.callback(LookHandler.SyncServerCallback.class));
    assertServerRefused("/service/v2/looks/nail?");
  }

  @Test
  public void jewelryLooks() throws Exception {
    LookHandler.getInstance().jewelryLookHandler.syncServer(sdk.callback(LookHandler.SyncServerCallback.class));
    assertServerRefused("/service/v2/looks/jewelry?");
  }

  @Test
  public void tags() throws Exception {
    TagHandler.getInstance().syncServer(sdk.callback(TagHandler.SyncServerCallback.class));
    assertEquals(REFUSAL, sdk.awaitFailure());
  }
}
