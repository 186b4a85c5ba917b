// Stand-in for React Native's com.facebook.react.bridge.WritableMap: a ReadableMap that Java fills.
package com.facebook.react.bridge;

import javax.annotation.Nullable;

public interface WritableMap extends ReadableMap {

    void putString(String key, @Nullable String value);
}
