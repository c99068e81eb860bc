package com.reactnativenavigation.events;

import java.util.HashMap;

/**
 * An event that JS sends to the native screens through Weiliaoke.sendEventToNative.
 */
public class CommonRNEvent {
    public String eventType;
    public HashMap data;

    public CommonRNEvent(String eventType, HashMap data) {
        this.eventType = eventType;
        this.data = data;
    }
}
