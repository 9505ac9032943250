/*
 * Plain JUnit checks with no Robolectric runner and no SDK instance. Native report structs are
 * filled by hand and wrapped in ShadeFinderData, ShadeFinderQualityCheck or SkinCareQualityCheck.
 * The results are then read through SdkUtility.toResultMap(...).toHashMap(), the map form whose
 * keys the assertions look up. The helpers check, data and lighting set only the fields that the
 * assertions depend on.
 */
package com.renvivel.perfectlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.bradetro.perfectsdk.util.SdkUtility;
import com.renvivel.perfectlib.makeupcam.camera.ShadeFinderReport;
import com.renvivel.perfectlib.makeupcam.camera.SkinCare3;

import java.util.Map;

import org.junit.Test;

/**
 * The SDK's own rules that the views' jobs rest on and that need no licence: the skin tone sent
 * with analyze, its delta E, and the quality checks sent with each checked frame.
 */
public class ShadeFinderRulesTest {
  /**
   * Takes the face area, frontal and lighting quality levels as plain ints; the combination (3, 2,
   * 3) is the one whose lighting hint is asserted to be ok.
   */
  private static SkinCare3.SkinCareCheckResult check(int area, int frontal, int lighting) {
    SkinCare3.SkinCareCheckResult check = new SkinCare3.SkinCareCheckResult();
    check.m_face_area_quality = area;
    check.m_face_frontal_quality = frontal;
    check.m_lighting_quality = lighting;
    return check;
  }

  /**
   * Always attaches the (3, 2, 3) quality check, so the report id and the RGB channels are the
   * only values that vary.
   */
  private static ShadeFinderData data(int reportId, int r, int g, int b) {
    ShadeFinderReport report = new ShadeFinderReport();
    report.report_id = reportId;
    report.skin_color_rgb_r = r;
    report.skin_color_rgb_g = g;
    report.skin_color_rgb_b = b;
    return new ShadeFinderData(report, new ShadeFinderQualityCheck(check(3, 2, 3)));
  }

  @Test
  public void skinToneIsHexAndValidOnlyOnceTheReportIsComplete() {
    // Worked example: 255, 128 and 0 become "ff", "80" and "00", giving the lower-case "#ff8000"
    // with a leading hash, and report id 6 counts as complete.
    Map<String, Object> complete = SdkUtility.toResultMap(data(6, 255, 128, 0)).toHashMap();
    assertEquals("#ff8000", complete.get("skinTone"));
    assertEquals(true, complete.get("isValid"));
    // The same color with report id 5 is not valid, so validity follows the report id and not the
    // color.
    assertEquals(false, SdkUtility.toResultMap(data(5, 255, 128, 0)).toHashMap().get("isValid"));
  }

  @Test
  public void rgbChannelsOutsideTheByteRangeAreRejected() {
    // 256 is one past the byte range while r=10 and b=0 are within it, so the message names only
    // g.
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> data(6, 10, 256, 0).getRgbSkinTone());
    assertEquals("g > 255", e.getMessage());
  }

  @Test
  public void deltaEMustNotBeNegative() {
    // Each builder setter checks its argument at once, before build, and a fraction below zero
    // such as -0.5 is rejected as well.
    assertEquals("bestMatch < 0", assertThrows(IllegalArgumentException.class, () -> ShadeFinderDeltaE.builder().bestMatch(-1)).getMessage());
    assertEquals("neighbor < 0", assertThrows(IllegalArgumentException.class, () -> ShadeFinderDeltaE.builder().neighbor(-0.5f)).getMessage());
    // The neighbor value is never set here, so build falls back to DEFAULT_NEIGHBOR_DELTA_E.
    ShadeFinderDeltaE deltaE = ShadeFinderDeltaE.builder().bestMatch(5).build();
    assertEquals(5f, deltaE.bestMatchDeltaE, 0f);
    assertEquals(ShadeFinderDeltaE.DEFAULT_NEIGHBOR_DELTA_E, deltaE.neighborDeltaE, 0f);
  }

  @Test
  public void qualityChecksBecomeTheHintsSentToJs() {
    // Quality 1 in every field gives each hint its failing message; for lighting this is "Too
    // dark" with color #F3B701 and isOk false.
    ShadeFinderQualityCheck bad = new ShadeFinderQualityCheck(check(1, 1, 1));
    Map<String, Object> lighting = SdkUtility.toResultMap(bad.getLightingQuality()).toHashMap();
    assertEquals("Too dark", lighting.get("message"));
    assertEquals("#F3B701", lighting.get("color"));
    assertEquals(false, lighting.get("isOk"));
    assertEquals("Too Far Away", SdkUtility.toResultMap(bad.getFaceAreaQuality()).toHashMap().get("message"));
    assertEquals("Look Straight", SdkUtility.toResultMap(bad.getFrontalFaceQuality()).toHashMap().get("message"));
    // The good combination makes the lighting hint ok and changes its color to #1AAD21.
    Map<String, Object> good = SdkUtility.toResultMap(new ShadeFinderQualityCheck(check(3, 2, 3)).getLightingQuality()).toHashMap();
    assertEquals(true, good.get("isOk"));
    assertEquals("#1AAD21", good.get("color"));
  }

  @Test
  public void skinCareLightingIsItsWorstFaultAboveTheThresholds() {
    // The first row has faults up to 0.3 and is only NORMAL. In the second, under-exposure at 0.6
    // wins over backlighting at 0.5. The third, with nothing above 0.14, is GOOD. An invalid
    // report is UNKNOWN even with backlighting at 0.9.
    assertEquals(SkinCareQualityCheck.LightingQuality.NORMAL, lighting(true, 0.1f, 0.3f, 0.05f, 0.2f));
    assertEquals(SkinCareQualityCheck.LightingQuality.UNDER_EXPOSED, lighting(true, 0.5f, 0.1f, 0.6f, 0f));
    assertEquals(SkinCareQualityCheck.LightingQuality.GOOD, lighting(true, 0.1f, 0f, 0f, 0.14f));
    assertEquals(SkinCareQualityCheck.LightingQuality.UNKNOWN, lighting(false, 0.9f, 0f, 0f, 0f));
  }

  private static SkinCareQualityCheck.LightingQuality lighting(boolean valid, float back, float over, float under, float uneven) {
    SkinCare3.BadLightingReport report = new SkinCare3.BadLightingReport();
    report.is_valid = valid;
    report.backlighting = back;
    report.over_exposure = over;
    report.under_exposure = under;
    report.uneven_lighting = uneven;
    // The face checks are fixed at the good combination, so only the lighting report affects the
    // result.
    return new SkinCareQualityCheck(check(3, 2, 3), report, false, 0f).getLightingQuality();
  }
}
