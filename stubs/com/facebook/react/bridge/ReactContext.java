// Stand-in for React Native's com.facebook.react.bridge.ReactContext: the context the native modules live in.
// It holds the modules, the current activity and the activity event listeners; its only JavaScript
// module is the RCTDeviceEventEmitter, which records what is emitted.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nullable;

public class ReactContext extends ContextWrapper {

    private final CopyOnWriteArraySet<ActivityEventListener> mActivityEventListeners = new CopyOnWriteArraySet<>();
    private List<NativeModule> mNativeModules;
    private volatile @Nullable Activity mCurrentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    /**
     * Stands in for React Native's initializeWithInstance(CatalystInstance): gives the context its
     * native modules.
     */
    public void initializeWithModules(List<NativeModule> nativeModules) {
        mNativeModules = nativeModules;
    }

    /**
     * React Native returns a proxy for any registered JavaScript module; this stub knows only
     * RCTDeviceEventEmitter and throws for every other interface.
     */
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        if (jsInterface != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            throw new IllegalArgumentException("No JavaScript module " + jsInterface.getName());
        }
        return jsInterface.cast(DeviceEventManagerModule.EVENT_EMITTER);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        for (NativeModule nativeModule : mNativeModules) {
            if (nativeModuleInterface.isInstance(nativeModule)) {
                return nativeModuleInterface.cast(nativeModule);
            }
        }
        throw new IllegalArgumentException("No native module " + nativeModuleInterface.getName());
    }

    public @Nullable Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        mActivityEventListeners.add(listener);
    }

    /**
     * React Native keeps the activity through a weak reference and tells lifecycle listeners; this
     * stub holds a strong reference and has no such listeners.
     */
    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
    }

    /**
     * Unlike React Native, which keeps the current activity until onHostDestroy, this stub clears
     * it on pause, so getCurrentActivity gives null while paused.
     */
    public void onHostPause() {
        mCurrentActivity = null;
    }

    public void onHostDestroy() {
        mCurrentActivity = null;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : mActivityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}
