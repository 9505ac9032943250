/*
 * Writes a JSON look template to the app's cache directory, stores it with
 * ApplyEffectUtility.storeLook, then queries the database directly to see what parsing left
 * behind. The templates are written with single quotes, which become double quotes just before the
 * file is written, so the Java constants stay readable. Each test stores one look and checks that
 * getValidLook finds it, then reads the ColorInfo rows of type lipstick in insertion order. A new
 * UnlicensedSdk is built before each test, and its app is stopped after it.
 */
package com.renvivel.perfectlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.ph.database.ymk.palette.PaletteInfoDao;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The step a look download rests on, which needs no licence: the downloaded template is parsed
 * (MakeupTemplateParser) and its rows stored, so the look, its palettes and colors are found in the
 * database.
 */
@RunWith(RobolectricTestRunner.class)
public class LookTemplateTest {
  /**
   * One lipstick effect with a plain color padded by spaces and a level color, plus a palette
   * under the lipstick section that carries an SKU guid; the stored plain color is expected as
   * "ff0000", so the padding must be trimmed.
   */
  private static final String TEMPLATE = "{'makeup': {'attr_version': '3.0',"
      + " 'presets': [{'preset': [{'attr_guid': 'look-1', 'attr_look_type': 'makeup', 'effect': [{"
      + "   'effect_type': ['lipstick'], 'pattern_guid': ['pattern-1'], 'palette_guid': ['palette-1'],"
      + "   'colors': [{'color': [{'attr_guid': '', 'inner_text': ' ff0000 '}], 'level_color': [' 0A1400ff8800 ']}],"
      + "   'color_intensities': [{'color_intensity': ['80']}]}]}]}],"
      + " 'lipstick': [{'palettes': [{'palette': [{'attr_guid': 'palette-sku', 'attr_sku_guid': 'sku-1'}]}]}]}}";
  /**
   * Two level colors but only one texture guid, and a second effect of type ring that gives only a
   * pattern guid.
   */
  private static final String PLAIN_RING_AND_LEVELS = "{'makeup': {'attr_version': '3.0',"
      + " 'presets': [{'preset': [{'attr_guid': 'look-2', 'attr_look_type': 'makeup', 'effect': ["
      + "   {'effect_type': ['lipstick'], 'pattern_guid': ['pattern-1'], 'palette_guid': ['palette-1'],"
      + "    'colors': [{'level_color': ['0A1400ff8800', '0A140000ff00']}], 'texture_guids': [{'texture_guid': ['texture-1']}]},"
      + "   {'effect_type': ['ring'], 'pattern_guid': ['ring-pattern']}]}]}]}}";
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
  public void aDownloadedTemplateIsStoredWithItsPalettesAndColors() throws Exception {
    File template = new File(sdk.app.application.getCacheDir(), "template.json");
    // JSON needs double quotes, so every single quote is swapped before the bytes are written.
    Files.write(template.toPath(), TEMPLATE.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    ApplyEffectUtility.LookResponse look = new ApplyEffectUtility.LookResponse();
    look.lookType = "makeup";
    // These are the only fields set on the response; storeLook gets them together with the
    // template file.
    look.lastModified = 42;

    // storeLook runs off the test thread, and get() blocks until it ends; any exception it throws
    // comes back wrapped in an ExecutionException and fails the test.
    Executors.newSingleThreadExecutor().submit(() -> ApplyEffectUtility.storeLook("look-1", look, template)).get();

    assertTrue(ApplyEffectUtility.getValidLook("look-1").isPresent());
    SQLiteDatabase db = YMKDatabase.getReadableDatabase();
    assertNotNull("the effect's palette", PaletteInfoDao.getById(db, "palette-1"));
    // The SKU lookup must map sku-1 back to palette-sku, which is declared under the lipstick
    // section rather than in the effect.
    assertEquals("the declared palette, by its SKU", Collections.singletonList("palette-sku"), PaletteInfoDao.getIdsBySkuIds(db, Collections.singletonList("sku-1")));
    // ORDER BY rowid keeps insertion order, so the plain color comes before the level color.
    try (Cursor colors = db.rawQuery("SELECT Color, ExtraData FROM ColorInfo WHERE Type=? ORDER BY rowid", new String[] {"lipstick"})) {
      assertTrue(colors.moveToFirst());
      assertEquals("ff0000", colors.getString(0));
      // The level color is read from its trimmed text: two level bytes, then the color.
      assertTrue(colors.moveToNext());
      // The trimmed "0A1400ff8800" yields the upper-cased color FF8800, and the hex pairs "0A" and
      // "14" at its start match the level1 value 10 and the level2 value 20 that are asserted
      // next.
      assertEquals("FF8800", colors.getString(0));
      JSONObject extra = new JSONObject(colors.getString(1));
      assertEquals("10", extra.getString("level1"));
      assertEquals("20", extra.getString("level2"));
    }
  }

  /**
   * A ring effect without declared ring patterns, and level colors with fewer texture guids than
   * colors, are stored too.
   */
  @Test
  public void aTemplateWithoutRingPatternsOrEveryTextureIsStored() throws Exception {
    File template = new File(sdk.app.application.getCacheDir(), "template.json");
    Files.write(template.toPath(), PLAIN_RING_AND_LEVELS.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    ApplyEffectUtility.LookResponse look = new ApplyEffectUtility.LookResponse();
    look.lookType = "makeup";
    look.lastModified = 42;

    Executors.newSingleThreadExecutor().submit(() -> ApplyEffectUtility.storeLook("look-2", look, template)).get();

    // The look is still stored even though its ring effect declares no ring patterns.
    assertTrue(ApplyEffectUtility.getValidLook("look-2").isPresent());
    SQLiteDatabase db = YMKDatabase.getReadableDatabase();
    try (Cursor colors = db.rawQuery("SELECT Color, ExtraData FROM ColorInfo WHERE Type=? ORDER BY rowid", new String[] {"lipstick"})) {
      assertTrue(colors.moveToFirst());
      // The first level color takes the only texture guid, kept in ExtraData under textureGuid.
      assertEquals("texture-1", new JSONObject(colors.getString(1)).getString("textureGuid"));
      assertTrue(colors.moveToNext());
      // The second level color is stored even with no texture guid left for it, and its color is
      // upper-cased as well.
      assertEquals("00FF00", colors.getString(0));
    }
  }
}
