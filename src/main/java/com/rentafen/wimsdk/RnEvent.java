/*
 * Holds one shared ReactApplicationContext and uses it to emit named events to JavaScript's device
 * event emitter. setReactContext must be called before sendEvent, because sendEvent calls the
 * stored context directly.
 */
package com.rentafen.wimsdk;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class RnEvent {
    private static volatile RnEvent instance = null;
    ReactApplicationContext reactContext;
    /**
     * The volatile field and the second null check inside the lock mean only one instance is
     * created, even when the first calls happen concurrently.
     */
    public static RnEvent getInstance() {
        if (instance == null) {
            synchronized (RnEvent.class) {
                if (instance == null) {
                    instance = new RnEvent();
                }
            }
        }
        return instance;
    }

    public void setReactContext(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    public void sendEvent(String eventName, Object params) {
        // If no context has been set, reactContext is null and this call throws a
        // NullPointerException.
        this.reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }


}
