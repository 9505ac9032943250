/*
 * Converts arrays between React Native's ReadableArray and WritableArray, org.json's JSONArray and
 * plain Object[]. Each method recurses into nested arrays itself and passes nested maps to
 * MapUtil, which in turn calls back here for arrays inside maps.
 */
package com.bradetro.perfectsdk.util;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The array counterpart of MapUtil.
 */
public class ArrayUtil {

  /**
   * Every number is read as a double, so an int 3 from JavaScript becomes 3.0 in the JSON. A null
   * entry becomes JSONObject.NULL, which keeps its index in place.
   */
  public static JSONArray toJSONArray(ReadableArray array) throws JSONException {
    JSONArray jsonArray = new JSONArray();
    for (int i = 0; i < array.size(); i++) {
      switch (array.getType(i)) {
        case Null:
          jsonArray.put(JSONObject.NULL);
          break;
        case Boolean:
          jsonArray.put(array.getBoolean(i));
          break;
        case Number:
          jsonArray.put(array.getDouble(i));
          break;
        case String:
          jsonArray.put(array.getString(i));
          break;
        case Map:
          jsonArray.put(MapUtil.toJSONObject(array.getMap(i)));
          break;
        case Array:
          jsonArray.put(toJSONArray(array.getArray(i)));
          break;
        // An unknown type adds nothing, so the JSONArray comes out shorter and every later element
        // moves down one index.
        default:
          break;
      }
    }
    return jsonArray;
  }

  /**
   * A null entry comes back from get as JSONObject.NULL and is stored as that object, not as Java
   * null.
   */
  public static Object[] toArray(JSONArray jsonArray) throws JSONException {
    Object[] array = new Object[jsonArray.length()];
    for (int i = 0; i < jsonArray.length(); i++) {
      Object value = jsonArray.get(i);
      // The two checks can't both apply, because once a JSONObject has been turned into a Map it
      // no longer matches JSONArray.
      if (value instanceof JSONObject) {
        value = MapUtil.toMap((JSONObject) value);
      }
      if (value instanceof JSONArray) {
        value = toArray((JSONArray) value);
      }
      array[i] = value;
    }
    return array;
  }

  /**
   * Unlike toJSONArray, the result has one slot per input element, and an unknown type leaves its
   * slot null.
   */
  public static Object[] toArray(ReadableArray readableArray) {
    Object[] array = new Object[readableArray.size()];
    for (int i = 0; i < readableArray.size(); i++) {
      switch (readableArray.getType(i)) {
        case Null:
          array[i] = null;
          break;
        case Boolean:
          array[i] = readableArray.getBoolean(i);
          break;
        case Number:
          // Every number is stored as a Double, so toWritableArray later pushes it back with
          // pushDouble.
          array[i] = readableArray.getDouble(i);
          break;
        case String:
          array[i] = readableArray.getString(i);
          break;
        case Map:
          array[i] = MapUtil.toMap(readableArray.getMap(i));
          break;
        case Array:
          array[i] = toArray(readableArray.getArray(i));
          break;
        default:
          break;
      }
    }
    return array;
  }

  /**
   * Copies the same value types as MapUtil.toWritableMap; others are skipped.
   */
  @SuppressWarnings("unchecked")
  public static WritableArray toWritableArray(Object[] array) {
    WritableArray writableArray = Arguments.createArray();
    for (Object value : array) {
      // Only Integer gets pushInt. A Long, a Float or JSONObject.NULL matches none of these
      // branches and is left out of the result.
      if (value == null) writableArray.pushNull();
      else if (value instanceof Boolean) writableArray.pushBoolean((Boolean) value);
      else if (value instanceof Double) writableArray.pushDouble((Double) value);
      else if (value instanceof Integer) writableArray.pushInt((Integer) value);
      else if (value instanceof String) writableArray.pushString((String) value);
      else if (value instanceof Map) writableArray.pushMap(MapUtil.toWritableMap((Map<String, Object>) value));
      else if (value.getClass().isArray()) writableArray.pushArray(toWritableArray((Object[]) value));
    }
    return writableArray;
  }
}
