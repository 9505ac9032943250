/*
 * Converts React Native bridge maps to and from org.json objects and plain Java maps. It recurses
 * into nested maps itself and hands nested arrays to ArrayUtil. Each reader walks the keys with
 * the bridge key iterator and dispatches on ReadableType, so every bridge number comes out as a
 * Double. toWritableMap goes the other way and empties its input map as it writes.
 */
package com.bradetro.perfectsdk.util;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapUtil {

  public static JSONObject toJSONObject(@Nullable ReadableMap map) throws JSONException {
    JSONObject jsonObject = new JSONObject();

    // A null map gives an empty JSONObject instead of failing.
    if (map == null)
      return jsonObject;

    ReadableMapKeySetIterator iterator = map.keySetIterator();
    while (iterator.hasNextKey()) {
      String key = iterator.nextKey();
      ReadableType readableType = map.getType(key);
      switch (readableType) {
        case Null:
          // org.json treats a null value as a removal, so a Null entry leaves the key absent
          // rather than storing JSONObject.NULL.
          jsonObject.put(key, null);
          break;
        case Boolean:
          jsonObject.put(key, map.getBoolean(key));
          break;
        case Number:
          // Bridge numbers carry no int/double distinction, so each is read as a double: an
          // integer 3 from JavaScript arrives as 3.0.
          jsonObject.put(key, map.getDouble(key));
          break;
        case String:
          jsonObject.put(key, map.getString(key));
          break;
        case Map:
          jsonObject.put(key, MapUtil.toJSONObject(map.getMap(key)));
          break;
        case Array:
          jsonObject.put(key, ArrayUtil.toJSONArray(map.getArray(key)));
          break;
        default:
          break;
      }
    }

    return jsonObject;
  }

  /**
   * Replaces nested JSONObject and JSONArray values recursively, so the result holds Java maps and
   * whatever ArrayUtil.toArray returns. A JSON null stays as the JSONObject.NULL sentinel because
   * only the two container types are replaced.
   */
  public static Map<String, Object> toMap(JSONObject jsonObject) throws JSONException {
    Map<String, Object> map = new HashMap<>();
    Iterator<String> keys = jsonObject.keys();
    while(keys.hasNext()) {
      String key = keys.next();
      Object val = jsonObject.get(key);
      if(val instanceof JSONObject) {
        val = toMap((JSONObject) val);
      }
      if(val instanceof JSONArray) {
        val = ArrayUtil.toArray((JSONArray) val);
      }
      map.put(key, val);
    }
    return map;
  }

  public static Map<String, Object> toMap(ReadableMap readableMap) {
    Map<String, Object> map = new HashMap<>();
    ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
    while (iterator.hasNextKey()) {
      String key = iterator.nextKey();
      ReadableType readableType = readableMap.getType(key);
      switch (readableType) {
        case Null:
          map.put(key, null);
          break;
        case Boolean:
          map.put(key, readableMap.getBoolean(key));
          break;
        case Number:
          map.put(key, readableMap.getDouble(key));
          break;
        case String:
          map.put(key, readableMap.getString(key));
          break;
        case Map:
          map.put(key, toMap(readableMap.getMap(key)));
          break;
        case Array:
          map.put(key, ArrayUtil.toArray(readableMap.getArray(key)));
          break;
        default:
          break;
      }
    }
    return map;
  }

  /**
   * Writes each value by its runtime type: Integer goes through putInt, Double through putDouble,
   * nested maps recurse, and object arrays go to ArrayUtil.toWritableArray. Values of any other
   * type, such as Long, are dropped without error.
   */
  public static WritableMap toWritableMap(Map<String, Object> map) {
    WritableMap writableMap = Arguments.createMap();
    Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator();
    while (iterator.hasNext()) {
      java.util.Map.Entry<String, Object> entry = iterator.next();
      Object val = entry.getValue();
      if(val == null) writableMap.putNull(entry.getKey());
      else if(val instanceof Boolean) writableMap.putBoolean(entry.getKey(), (boolean) val);
      else if(val instanceof Double) writableMap.putDouble(entry.getKey(), (double) val);
      else if(val instanceof Integer) writableMap.putInt(entry.getKey(), (int) val);
      else if(val instanceof String) writableMap.putString(entry.getKey(), (String) val);
      else if(val instanceof Map) writableMap.putMap(entry.getKey(), toWritableMap((Map<String, Object>) val));
      else if(val.getClass() != null && val.getClass().isArray()) writableMap.putArray(entry.getKey(), ArrayUtil.toWritableArray((Object[]) val));
      // Each entry is removed once handled, so the caller's map is empty when this returns, and a
      // caller that still needs it must pass a copy.
      iterator.remove();
    }
    return writableMap;
  }

}
