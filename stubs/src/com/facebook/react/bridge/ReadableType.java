/* Stand-in for React Native (the host that loads this app's native modules): see README. */
package com.facebook.react.bridge;

public enum ReadableType { Null, Boolean, Number, String, Map, Array }
