/*
 * Keeps skincare feature settings in one static SharedPreferences store, a BasicPreferences
 * wrapper over the database-backed store named "SkinCare3Preferences". Lists and the color map are
 * saved as JSON strings through GsonHelper, and the list getters parse them back, returning an
 * empty list when nothing was stored. Each skincare save method first commits a reset of its key
 * (false or an empty JSON list), then commits the value taken from the service response, so a
 * response without a feature turns it off. Photo and live feature lists pass through a fixed
 * allow-list before being saved; emulation lists are saved as received.
 */
package com.renvivel.perfectlib;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.renvivel.common.gson.GsonHelper;
import com.renvivel.common.utility.BasicPreferences;
import com.renvivel.common.utility.DatabaseSharedPreferences;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Preferences {

  /**
   * Created once when the class loads and shared by every getter and saver here.
   */
  private static SharedPreferences preferences = new BasicPreferences(
      DatabaseSharedPreferences.create("SkinCare3Preferences"));

  private Preferences() {}

  /**
   * Keeps input order and duplicates and drops any name not in the allow-list; the "hd_" names
   * pass only when isPhoto is true. Example: ["acne", "hd_acne", "foo"] gives ["acne", "hd_acne"]
   * for photo and ["acne"] for live.
   */
  private static List<String> filterFeatures(final Iterable<String> features, boolean isPhoto) {
    List<String> acneSkuMapFeatures = Arrays
        .asList("dark_circle", "moisture", "oiliness", "redness", "texture",
            "wrinkle", "age_spot", "acne", "eye_bag", "dark_circle_v2", "pore", "radiance",
            "firmness", "droopy_upper_eyelid", "droopy_lower_eyelid", "teartrough");
    List<String> acneHDSkuMapFeatures = Arrays
        .asList("hd_dark_circle", "hd_moisture", "hd_oiliness", "hd_redness", "hd_texture",
            "hd_wrinkle", "hd_spot", "hd_acne", "hd_eye_bag", "hd_pore", "hd_radiance",
            "hd_firmness", "hd_droopy_upper_eyelid", "hd_droopy_lower_eyelid", "hd_teartrough");
    Set<String> mapSet = new HashSet<>(acneSkuMapFeatures);
    if (isPhoto) {
      mapSet.addAll(acneHDSkuMapFeatures);
    }

    List<String> list = new ArrayList<>();
    for (String feature : features) {
      if (mapSet.contains(feature)) {
        list.add(feature);
      }
    }
    return list;
  }

  public static Map<String, String> getColorMap() {
    // With no stored value the string is null and Gson's fromJson returns null, so callers can
    // receive null here rather than an empty map.
    String colorMapJsonString = preferences.getString("FEATURE_COLOR_MAP", null);
    return GsonHelper.GSON.fromJson(
        colorMapJsonString, new TypeToken<Map<String, String>>() {
        }.getType());
  }

  public static void saveColorMap(Map<String, String> colorMap) {
    preferences.edit().putString("FEATURE_COLOR_MAP", GsonHelper.GSON.toJson(colorMap))
        .commit();
  }

  public static boolean getFeatureHD() {
    return preferences.getBoolean("FEATURE_HD", false);
  }

  public static void saveFeatureHD(boolean isHD) {
    preferences.edit().putBoolean("FEATURE_HD", isHD).commit();
  }

  public static List<String> getFeatureList() {
    String jsonString = preferences.getString("FEATURE_LIST", null);

    List<String> list;
    // A missing key yields null from fromJson, which is replaced by the immutable
    // Collections.emptyList, so callers must not add to the result.
    list = GsonHelper.GSON.fromJson(jsonString, new TypeToken<List<String>>() {
    }.getType());
    if (list != null) {
      return list;
    }
    return Collections.emptyList();
  }

  public static List<String> getFeatureEmulationList() {
    String jsonString = preferences.getString("FEATURE_EMULATION_LIST", null);
    List<String> list;
    list = GsonHelper.GSON.fromJson(jsonString, new TypeToken<List<String>>() {
    }.getType());
    if (list != null) {
      return list;
    }
    return Collections.emptyList();
  }

  public static List<String> getFeatureLiveList() {
    String jsonString = preferences.getString("FEATURE_LIVE_LIST", null);
    List<String> list;
    list = GsonHelper.GSON.fromJson(jsonString, new TypeToken<List<String>>() {
    }.getType());

    if (list != null) {
      return list;
    }
    return Collections.emptyList();
  }

  public static boolean getFitzpatrickDetection() {
    return preferences.getBoolean("FEATURE_FITZPATRICK_DETECTION", false);
  }

  public static boolean getSkinTypeDetection() {
    return preferences.getBoolean("FEATURE_SKIN_TYPE_DETECTION", false);
  }

  public static boolean getSkinTypeSensitive() {
    return preferences.getBoolean("FEATURE_SKIN_TYPE_SENSITIVE", false);
  }

  public static String getCheckInventory() {
    // The mode is kept as a string, and "false" is returned when it was never saved.
    return preferences.getString("FEATURE_CHECK_INVENTORY", "false") ;
  }

  public static void saveCheckInventory(String mode) {
    SharedPreferences.Editor checkInventory;
    // A null or empty mode is stored as "false", matching the getter's default.
    if (!TextUtils.isEmpty(mode)) {
      checkInventory = preferences.edit().putString("FEATURE_CHECK_INVENTORY", mode);
    } else
      checkInventory = preferences.edit().putString("FEATURE_CHECK_INVENTORY", "false");
    checkInventory.commit();
  }


  /**
   * Both flags are cleared first and then set per feature, in separate commits, so a reader can
   * briefly see both as false. A null skinType or skinType.features throws only after the flags
   * are already cleared.
   */
  public static void saveSkincareSkinType(final SkincareService.SkincareSkinType skinType) {
    preferences.edit().putBoolean("FEATURE_SKIN_TYPE_DETECTION", false)
        .commit();

    preferences.edit().putBoolean("FEATURE_SKIN_TYPE_SENSITIVE", false)
        .commit();

    // Entries other than the two known names are ignored; a repeated name only commits true again.
    for (String data : skinType.features) {
      if ("skin_type_detection".equals(data)) {
        preferences.edit().putBoolean("FEATURE_SKIN_TYPE_DETECTION", true)
            .commit();
      }
      if ("skin_type_sensitive".equals(data)) {
        preferences.edit().putBoolean("FEATURE_SKIN_TYPE_SENSITIVE", true)
            .commit();
      }
    }

  }

  public static void saveSkincareFitzpatrick(final SkincareService.SkincareFitzpatrick fitzpatrick) {
    // Clearing first means a response without "fitzpatrick_detection" leaves the flag false; a
    // null argument or features list throws only after this clear is committed.
    preferences.edit().putBoolean("FEATURE_FITZPATRICK_DETECTION", false)
        .commit();

    for (String data : fitzpatrick.features) {

      if ("fitzpatrick_detection".equals(data)) {
        preferences.edit().putBoolean("FEATURE_FITZPATRICK_DETECTION", true)
            .commit();
      }
    }
  }


  public static void saveSkincareSkinFeature(final SkincareService.SkincareSkinFeature skinFeature) {
    // The reset to "[]" makes a null response, null features or an empty list leave an empty
    // stored list instead of the previous one.
    preferences.edit().putString("FEATURE_LIST", GsonHelper.GSON.toJson(Collections.emptyList()))
        .commit();

    if (skinFeature != null && skinFeature.features != null && !skinFeature.features.isEmpty()) {
      // Photo features are filtered with the HD names allowed.
      preferences.edit().putString("FEATURE_LIST", GsonHelper.GSON.toJson(filterFeatures(skinFeature.features, true)))
          .commit();
    }
  }

  public static void saveSkincareSkinEmulation(final SkincareService.SkincareSkinEmulation skinEmulation) {
    preferences.edit().putString("FEATURE_EMULATION_LIST", GsonHelper.GSON.toJson(Collections.emptyList()))
        .commit();

    if (skinEmulation != null && skinEmulation.features != null && !skinEmulation.features.isEmpty()) {
      // Emulation features are stored without the allow-list filter.
      preferences.edit().putString("FEATURE_EMULATION_LIST", GsonHelper.GSON.toJson(skinEmulation.features))
          .commit();

    }
  }

  public static void saveSkincareSkinFeatureLive(final SkincareService.SkincareSkinFeatureLive skinFeatureLive) {
    preferences.edit().putString("FEATURE_LIVE_LIST", GsonHelper.GSON.toJson(Collections.emptyList()))
        .commit();

    if (skinFeatureLive != null && skinFeatureLive.features != null && !skinFeatureLive.features.isEmpty()) {
      // Live features are filtered without the HD names, so any "hd_" entry is dropped.
      preferences.edit()
          .putString("FEATURE_LIVE_LIST", GsonHelper.GSON.toJson(filterFeatures(skinFeatureLive.features, false)))
          .commit();
    }
  }

}
