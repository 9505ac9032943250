/* Stand-in for React Native (the host that loads this app's native modules): see README. */
package com.facebook.react.bridge;

/** A module on the JS side: calls on it are events sent to JS. */
public interface JavaScriptModule {}
