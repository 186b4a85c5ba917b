// Stand-in for React Native's com.facebook.react.bridge.NativeModule: a Java module callable from JavaScript.
package com.facebook.react.bridge;

public interface NativeModule {

    /**
     * The name JavaScript looks the module up by.
     */
    String getName();

    /**
     * Called once the module's context has been set up.
     */
    void initialize();
}
