/* Stand-in for React Native (the host that loads this app's native modules): see README. */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;

/** An array over a Java list, in the place of the native one that only loads on Android. */
public class WritableNativeArray implements WritableArray {
  private final List<Object> values = new ArrayList<>();

  @Override public int size() { return values.size(); }
  @Override public boolean isNull(int index) { return values.get(index) == null; }
  @Override public boolean getBoolean(int index) { return (Boolean) values.get(index); }
  @Override public double getDouble(int index) { return ((Number) values.get(index)).doubleValue(); }
  @Override public int getInt(int index) { return ((Number) values.get(index)).intValue(); }
  @Override public String getString(int index) { return (String) values.get(index); }
  @Override public ReadableMap getMap(int index) { return (ReadableMap) values.get(index); }
  @Override public ReadableArray getArray(int index) { return (ReadableArray) values.get(index); }
  @Override public ReadableType getType(int index) { return WritableNativeMap.typeOf(values.get(index)); }

  @Override
  public ArrayList<Object> toArrayList() {
    ArrayList<Object> list = new ArrayList<>();
    values.forEach(value -> list.add(WritableNativeMap.toJava(value)));
    return list;
  }

  @Override public void pushNull() { values.add(null); }
  @Override public void pushBoolean(boolean value) { values.add(value); }
  @Override public void pushDouble(double value) { values.add(value); }
  @Override public void pushInt(int value) { values.add(value); }
  @Override public void pushString(String value) { values.add(value); }
  @Override public void pushMap(ReadableMap value) { values.add(value); }
  @Override public void pushArray(ReadableArray value) { values.add(value); }

  /** JSON, as React Native's native arrays give. */
  @Override
  public String toString() {
    return new JSONArray(toArrayList()).toString();
  }
}
