// Stand-in for React Native's com.facebook.react.bridge.ReadableMap: a map passed between JavaScript and Java.
package com.facebook.react.bridge;

import java.util.HashMap;

import javax.annotation.Nullable;

public interface ReadableMap {

    boolean hasKey(String name);

    @Nullable String getString(String name);

    HashMap<String, Object> toHashMap();
}
