// Stand-in for React Native's com.facebook.react.bridge.BaseJavaModule: base of the Java native modules.
package com.facebook.react.bridge;

import java.util.Map;

import javax.annotation.Nullable;

public abstract class BaseJavaModule implements NativeModule {

    /**
     * Constants exported to JavaScript; none by default.
     */
    public @Nullable Map<String, Object> getConstants() {
        return null;
    }

    @Override
    public void initialize() {
    }
}
