/*
 * Event carrying one shield flag, copied from the Bundle's "shield" entry at construction and read
 * back through getShield.
 */
package com.rentafen.event;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatDataUpdateEvent {
    private String welcomeMsg;
    private HashMap grabInfo;
    private ArrayList quickMsgList;     //快捷提问项
    private Boolean shield = false;

    public ChatDataUpdateEvent(Bundle data) {
        // The Bundle must be non-null; a missing key gives false.
        this.shield = data.getBoolean("shield");
    }

    public Boolean getShield(){
        return this.shield;
    }
}
