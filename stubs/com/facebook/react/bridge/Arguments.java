// Stand-in for React Native's com.facebook.react.bridge.Arguments: conversions of the bridge's maps.
package com.facebook.react.bridge;

import android.os.Bundle;

import java.util.Map;

import javax.annotation.Nullable;

public class Arguments {

    /**
     * A Bundle holding the map's entries; null for a null map.
     */
    public static @Nullable Bundle toBundle(@Nullable ReadableMap readableMap) {
        if (readableMap == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : readableMap.toHashMap().entrySet()) {
            bundle.putString(entry.getKey(), (String) entry.getValue());
        }
        return bundle;
    }
}
