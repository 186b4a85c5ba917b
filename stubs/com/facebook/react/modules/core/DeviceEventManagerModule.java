// Stand-in for React Native's com.facebook.react.modules.core.DeviceEventManagerModule. Holds the
// RCTDeviceEventEmitter interface; as no JavaScript runs here, every emitted event is logged and recorded,
// and the record can be read and cleared (by runs and tests).
package com.facebook.react.modules.core;

import android.util.Log;

import com.facebook.react.bridge.JavaScriptModule;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class DeviceEventManagerModule {

    private static final String TAG = "RCTDeviceEventEmitter";

    public interface RCTDeviceEventEmitter extends JavaScriptModule {

        void emit(String eventName, @Nullable Object data);
    }

    /**
     * One event emitted to JavaScript.
     */
    public static final class Event {
        public final String name;
        public final @Nullable Object data;

        Event(String name, @Nullable Object data) {
            this.name = name;
            this.data = data;
        }

        @Override
        public String toString() {
            return name + " " + data;
        }
    }

    private static final List<Event> sEvents = new ArrayList<>();

    /**
     * The emitter ReactContext.getJSModule returns; it may be called from any thread.
     */
    public static final RCTDeviceEventEmitter EVENT_EMITTER = new RCTDeviceEventEmitter() {
        @Override
        public void emit(String eventName, @Nullable Object data) {
            Event event = new Event(eventName, data);
            synchronized (DeviceEventManagerModule.class) {
                sEvents.add(event);
            }
            Log.i(TAG, "emit " + event);
        }
    };

    /**
     * The events emitted so far, oldest first.
     */
    public static synchronized List<Event> getEmittedEvents() {
        return new ArrayList<>(sEvents);
    }

    public static synchronized void clearEmittedEvents() {
        sEvents.clear();
    }
}
