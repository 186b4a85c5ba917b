package com.galnovex.einvoice.modules.react;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.galnovex.einvoice.MainApplication;
import com.galnovex.einvoice.details.SaveLoginInfo;

import javax.annotation.Nullable;

/**
 * @Description 承载React Native界面的Fragment
 * Starts the app's React component in a ReactRootView; its arguments become the launch options
 * (initialScreen, coordinator, title or navigator, screenProps).
 */

public class ReactNativeFragment extends ReactFragment {
    private static final String TAG = "ReactNativeFragment";
    private static final String MAIN_COMPONENT_NAME = "einvoice";
    private static final String EVENT_GET_TOKEN = "EVENT_GET_TOKEN";

    /**
     * The React context, set by MainActivity once it is initialized; null until then.
     */
    public static ReactContext mainReactContext;
    /**
     * Set by JsBundleFinishedBroadcastReceiver when the JS bundle has loaded.
     */
    public static boolean isJsbundleCompleted = false;
    /**
     * A token event was asked for before the JS bundle was ready; the receiver sends it then.
     */
    public static boolean needSendEvent = false;
    /**
     * The token event has been sent to JS.
     */
    public static boolean hasEventSend = false;

    @Override
    public String getMainComponentName() {
        return MAIN_COMPONENT_NAME;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ReactInstanceManager reactInstanceManager = ((MainApplication) getActivity().getApplication())
                .getReactNativeHost().getReactInstanceManager();
        ReactRootView reactRootView = new ReactRootView(getActivity());
        reactRootView.startReactApplication(reactInstanceManager, getMainComponentName(), getArguments());
        // JS gets the token once; asked for before the bundle is ready, it is sent by the receiver.
        if (!hasEventSend) {
            WritableMap params = new WritableNativeMap();
            params.putString("token", SaveLoginInfo.getToken());
            sendEvent(EVENT_GET_TOKEN, params);
        }
        return reactRootView;
    }

    /**
     * Sends an event to JS; any thread may call it. Events other than the token request are
     * dropped while there is no React context.
     */
    public static void sendEvent(String eventName, @Nullable WritableMap params) {
        if (EVENT_GET_TOKEN.equals(eventName) && (!isJsbundleCompleted || mainReactContext == null)) {
            needSendEvent = true;
            return;
        }
        if (mainReactContext == null) {
            Log.d(TAG, "sendEvent: no React context yet, dropped " + eventName);
            return;
        }
        mainReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
        if (EVENT_GET_TOKEN.equals(eventName)) {
            hasEventSend = true;
        }
    }
}
