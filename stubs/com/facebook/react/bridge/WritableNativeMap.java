// Stand-in for React Native's com.facebook.react.bridge.WritableNativeMap: here a plain map kept in Java.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class WritableNativeMap implements WritableMap {

    private final Map<String, Object> mMap = new LinkedHashMap<>();

    @Override
    public void putString(String key, @Nullable String value) {
        mMap.put(key, value);
    }

    @Override
    public boolean hasKey(String name) {
        return mMap.containsKey(name);
    }

    @Override
    public @Nullable String getString(String name) {
        // A missing key gives null here, whereas React Native's native map throws
        // NoSuchKeyException.
        return (String) mMap.get(name);
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        return new HashMap<>(mMap);
    }

    @Override
    public String toString() {
        return mMap.toString();
    }
}
